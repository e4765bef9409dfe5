#!/bin/sh
# Stands for the studio program (studio.exe) on this machine; launcher.STAProccess runs it when
# -Dstudio.command points at it. Like a first launch of the studio it creates %Appdata%\seetest,
# spelt "$Appdata\seetest" as the scripts spell it (on Linux a name with a backslash in it), and
# keeps its log there; then it runs the automation server stand-in in the foreground, so that
# Client.exit() ends it. It needs Appdata set, as the scripts do.
: "${Appdata:?Appdata is not set}"
mkdir -p "$Appdata\\seetest" || exit 1
log="$(cd "$Appdata\\seetest" && pwd)/studio.log"
cd "$(dirname "$0")/.." || exit 1
exec java -cp "target/classes:target/lib/*" stubs.AutomationServer >>"$log" 2>&1
