/*
 * Runs Windows-specific machine operations for a remote host and parses the text they return. Each
 * operation takes one of three routes: a cmd line through runCommandLine with a working folder (c:
 * when none is given), a PowerShell call through clientXml, or an XMLScripts property map sent
 * with runScriptOnRemoteHost or its timeout variant. Several methods read the returned text:
 * tasklist for process checks and pids, dir /s for folder size, fsutil for free space, WMIC for
 * versions and get-date for the clock. pingMachine is different: it starts ping through
 * ProcessBuilder on the machine running this JVM.
 */
package Utils;

import Utils.enums.Product;
import Utils.logs_cutter.LogType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeeTestPropWindows extends SeeTestProp2 {


    static final long timeout = 100000; // 100 sec
    /**
     * getDefaultSeeTestVersion appends the admin executable's name to this folder to build the
     * path it asks WMIC about.
     */
    public static final String SEETEST_FOLDER = "C:\\Program Files (x86)\\Experitest\\SeeTest";

    public SeeTestPropWindows(String host) {
        super(host);
        // os is assigned after super(host) returns, so every later call on this object sees
        // WINDOWS.
        os = OperationSystems.WINDOWS;
    }

    public SeeTestPropWindows(String host, int port) {
        super(host, port);
        os = OperationSystems.WINDOWS;
    }

    @Override
    public String getFileSepeartor() {
        return "\\";
    }

    @Override
    public String getHomeDir() {
        // cmd expands %USERPROFILE% and echo prints it, and the output is returned exactly as
        // runCommandLine gives it, with no trimming here.
        return runCommandLine("echo %USERPROFILE%");
    }


    @Override
    public void startAgent() {
    }


    @Override
    public String runCommandLine(String command) {
        // Commands without an explicit working folder run from c:, and runCommandLineAsync below
        // does the same.
        return runCommandLine("c:", command);
    }

    @Override
    public String runCommandLineAsync(String command) {
        return runCommandLineAsync("c:", command);
    }

    @Override
    public String runPowerShellSingle(String command) {
        return clientXml.runPowerShellSingle(command);
    }


    @Override
    public String runPowerShellSession(String workingFolder, String... commands) {
        // A null or empty folder falls back to c:, and 0 is passed as the timeout, while
        // runPowerShellSessionWithTimeout passes its caller's value instead.
        if (!(workingFolder == null || workingFolder.isEmpty())) {
            System.out.println("Starting powerShell on Working folder : " + workingFolder);
            return clientXml.runPowerShellSession(0, workingFolder, commands);
        } else {
            System.out.println("Starting powerShell on Working folder : C:\\");
            return clientXml.runPowerShellSession(0, "c:", commands);
        }
    }

    @Override
    public String runPowerShellSessionWithTimeout(int timeout, String workingFolder, String... commands) {
        // The timeout parameter shadows the static field of the same name, so the caller's value
        // is what reaches clientXml.
        if (!(workingFolder == null || workingFolder.isEmpty())) {
            System.out.println("Starting powerShell on Working folder : " + workingFolder);
            return clientXml.runPowerShellSession(timeout, workingFolder, commands);
        } else {
            System.out.println("Starting powerShell on Working folder : C:\\");
            return clientXml.runPowerShellSession(timeout, "c:", commands);
        }
    }

    @Override
    public boolean pingMachine(String ip) {
        System.out.println("Ping machine " + ip);
        String totalResult = "";
        // The ping runs locally through cmd /c. Merging stderr into stdout lets error text be read
        // from the same stream.
        ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", "ping " + ip);
        builder.redirectErrorStream(true);
        Process p = null;
        try {

            p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            int i = 0;
            // At most four lines are read: i goes from 0 to 3, and the fourth line is appended
            // before the break. When the stream ends early, the null line is concatenated as the
            // text "null".
            while (true) {
                line = r.readLine();
                totalResult = totalResult + line;
                if (line == null || i >= 3) {
                    break;
                }
                i++;
            }
            // The process is destroyed without waiting for it to exit, because only the first
            // lines matter.
            p.destroy();
            r.close();
            // Success needs the text "Reply from <ip>: bytes", meaning a reply from exactly the
            // pinged address. A line such as "Reply from <other>: Destination host unreachable"
            // does not count.
            if (!totalResult.contains("Reply from " + ip + ": bytes")) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            if (p != null) {
                p.destroy();
            }
            return false;
        }
    }

    @Override
    public void runScriptTemplate(String command, String argument) {
        XMLScripts xmlScript = new XMLScripts();
        // The command and argument are joined with one space into a single commandToExecute
        // property for the command-line template script.
        xmlScript.addProp("commandToExecute", command + " " + argument);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.COMMANDLINETEMPLATE),
                xmlScript.getProp());
    }


    @Override
    public void deleteFile(String dir, String fileName) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("dirToDelete", dir);
        xmlScript.addProp("fileName", fileName);
        // Five minutes converts to 300000 ms, which fits in an int.
        runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.DELETE_FILE),
                xmlScript.getProp(), (int) TimeUnit.MINUTES.toMillis(5), false);
    }

    @Override
    public void deleteFolder(String dir) {
        // rd /s /q deletes the whole tree without prompting. The quotes keep paths with spaces as
        // one argument.
        runCommandLine("rd /s /q \"" + dir + "\"");
    }

    @Override
    public void downloadApp(String url, String nameOfFile) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("src", url);
        // The target folder is fixed here; downloadAppToFolder sends the same script with the
        // caller's folder.
        xmlScript.addProp("dirs", "C:\\Applications");
        xmlScript.addProp("file", nameOfFile);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.DOWNLOAD_APP),
                xmlScript.getProp());
    }

    @Override
    public void downloadAppToFolder(String url, String folder, String nameOfFile) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("src", url);
        xmlScript.addProp("dirs", folder);
        xmlScript.addProp("file", nameOfFile);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.DOWNLOAD_APP),
                xmlScript.getProp());
    }

    @Override
    public void getLog(LogType product, String startTime, String endTime,
                       String destDir, String logFileNameSuffix, String logsFolderPath, String prefixPattern,
                       String suffixPattern, String timeStampSplitter, boolean generateRunTimeProps, boolean takeScreeShot) {
        XMLScripts xmlScript = new XMLScripts();
        // Every argument travels as a string property, with the booleans sent as "true" or "false"
        // through String.valueOf.
        xmlScript.addProp("product", product.getProduct());
        xmlScript.addProp("startTime", startTime);
        xmlScript.addProp("endTime", endTime);
        xmlScript.addProp("destDir", destDir);
        xmlScript.addProp("logFileNameSuffix", logFileNameSuffix);
        xmlScript.addProp("logsFolderPath", logsFolderPath);
        xmlScript.addProp("prefixPattern", prefixPattern);
        xmlScript.addProp("suffixPattern", suffixPattern);
        xmlScript.addProp("timeStampSplitter", timeStampSplitter);
        xmlScript.addProp("generateRunTimeProps", String.valueOf(generateRunTimeProps));
        xmlScript.addProp("takeScreeShot", String.valueOf(takeScreeShot));
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.GET_LOGS_WINDOWS),
                xmlScript.getProp());
    }

    @Override
    public void removeProperty(String key) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("key", key);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.REMOVE_PROP),
                xmlScript.getProp());
    }

    @Override
    public void killSeeTestProcess() {
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.KILL_SEE_TEST),
                null);
    }

    @Override
    public void killUFTProcess() {
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.KILL_UFT),
                null);
    }

    @Override
    public void startSeeTestProcess() {
        // The script only runs when tasklist shows no studio.exe, so repeated calls do not start a
        // second instance.
        if (!isProcessRunning("studio.exe")) {
            runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.START_SEE_TEST),
                    null);
        }
    }

    @Override
    public void startSeeTestAgentProps(String fileName) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("propFile", fileName);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.START_SEE_TEST_AGENT_PROPS),
                xmlScript.getProp());
    }

    @Override
    public boolean isProcessRunning(String process) {
        // The check is a substring search over the whole tasklist text, so any image name
        // containing the given text also counts. A null result gives false.
        String result = runCommandLine("c:", "tasklist");
        if (result != null) {
            if (result.contains(process)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cloneProject() {
        // 540000 ms is nine minutes.
        runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.CLONE_PROJECT),
                null, 540000, false);
    }

    @Override
    public long getFolderSize(String folder) {
        // dir /s ends with a summary whose second-to-last line reads like "   123 File(s)
        // 4,567 bytes". The regex captures "(s)      4,567 ", and stripping "(s)", spaces and
        // commas leaves 4567. With three lines or fewer, or with no match, the result is 0.
        String result = runCommandLine(folder, "dir /s");
        String[] lines = null;
        if (result != null) {
            lines = result.split("\n");
            if (lines.length > 3) {
                String sizeDataLine = lines[lines.length - 2];
                System.out.println(sizeDataLine);
                Pattern p = Pattern.compile("File(.*?)bytes");
                Matcher m = p.matcher(sizeDataLine);
                if (m.find()){
                    // Only commas are removed, so a dot thousands separator would make
                    // Long.parseLong throw NumberFormatException.
                    String numberString = m.group(1).replace("(s)","").replace(" ","").replace(",", "");
                    return Long.parseLong(numberString);
                }
            }
        }
        return 0;
    }

    @Override
    public long getFileSize(String file) {
        // In the for loop, %~zI expands to the file's size in bytes. Any output that is not just
        // digits makes Long.valueOf throw NumberFormatException.
        return Long.valueOf(runCommandLine("for %I in (\"" + file + "\") do @echo %~zI"));
    }

    @Override
    public String[] getFilesNameInDir(String dir, String queryToSearch) {
        // dir /b prints bare names, one per line, matching queryToSearch in dir. A null result
        // would throw NullPointerException on split.
        String files = runCommandLine(dir, "dir /b " + queryToSearch);
        return files.split("\n");
    }

    @Override
    public void restartPC() {
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.RESTART_PC), null);
    }

    @Override
    public void launchUFTAutomation(HashMap<String, Object> props, int timeout) {

        // A timeout of 0 selects the call without a timeout. Any other value goes to
        // runScriptOnRemoteHostWithTimeOut, which the other callers here give milliseconds.
        if (timeout == 0) {
            runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.LAUNCH_UFT), props);
        } else {
            runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.LAUNCH_UFT), props, timeout, false);
        }
    }

    @Override
    public void recoverAndroid() {
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.RECOVER_ANDROID),
                null);
    }

    @Override
    public void recoverIos() {
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.RECOVER_IOS),
                null);
    }

    @Override
    public void recoverWP() {
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.RECOVER_WP),
                null);
    }

    @Override
    public double getFreeSpaceMode(String hardDrive) {
        double freeSpaceInBytes = 0;
        String result = runCommandLine("fsutil volume diskfree " + hardDrive);
        if (result != null) {
            String[] lines = result.split("\n");
            if (lines.length > 0) {
                // The first fsutil line looks like "Total # of free bytes : 123456". Taking the
                // part after the first colon and removing spaces leaves 123456. A first line
                // without a colon throws ArrayIndexOutOfBoundsException.
                String freeSpace = lines[0].split(":")[1].replace(" ", "");
                freeSpaceInBytes = Double.parseDouble(freeSpace);
            }
        }
        return freeSpaceInBytes;
    }

    @Override
    public boolean isSeetestUp() {
        return isProcessRunning("studio.exe");
    }

    @Override
    public int findProductPid(Product product) {
        // pid stays empty for products other than these three, and isInteger then fails, so the
        // result is -1.
        String pid = "";
        switch (product) {
            case SEETEST:
                String processName = "studio.exe";
                // tasklist keeps processes using more than 10000 KB, find keeps lines with the
                // image name, and SORT /R orders them in descending text order. From "studio.exe
                // 1234 Console ..." the name is cut off, the rest is trimmed, and the first
                // space-separated token, 1234, becomes the pid of the highest-sorting line.
                String processLine = runCommandLine("tasklist /fi \"memusage gt 10000\" | find \"" + processName + "\" | SORT /R");
                if (!processLine.isEmpty()) {
                    pid = processLine.substring(processName.length()).trim().split(" ")[0];
                }
                break;
            case CLOUD_AGENT:
                processName = "ecaservice.exe";
                processLine = runCommandLine("tasklist /fi \"memusage gt 10000\" | find \"" + processName + "\" | SORT /R");
                if (!processLine.isEmpty()) {
                    pid = processLine.substring(processName.length()).trim().split(" ")[0];
                }
                break;
            case CLOUD_SERVER:
                processName = "cloudserver.exe";
                processLine = runCommandLine("tasklist /fi \"memusage gt 10000\" | find \"" + processName + "\" | SORT /R");
                if (!processLine.isEmpty()) {
                    pid = processLine.substring(processName.length()).trim().split(" ")[0];
                }
                break;
        }
        // Any pid text that is not an integer, including empty, is reported on stderr and mapped
        // to -1.
        if (isInteger(pid)) {
            return Integer.valueOf(pid);
        } else {
            System.err.println("Unable to retrieve " + product.getProduct() + " pid from machine : " + this.getHost());
            return -1;
        }
    }


    @Override
    public void getThreadDump(int pid, String whereToSave) {
        String javacPath = resolveProperty("javac32_path");
        if (javacPath != null) {
            // jstack is expected in the same folder as the file named by javac32_path. For
            // example, C:\jdk\bin\javac.exe gives C:\jdk\bin. Nothing runs when the property is
            // null.
            String jstackLocation = javacPath.substring(0, javacPath.lastIndexOf(getFileSepeartor()));
            System.out.println("Taking thread dump for pid " + pid);
            // cmd redirects jstack's dump into whereToSave on the machine the command runs on.
            // What gets printed is only the text runCommandLine returns.
            System.out.println(runCommandLine("\"" + jstackLocation + getFileSepeartor() + "jstack.exe\" " + pid + " > \"" + whereToSave + "\""));
        }
    }


    @Override
    public String getApplicationVersion(String appPath) {
        String result = null;
        try {
            // Each run of backslashes becomes exactly two, because a WMIC WHERE name clause needs
            // doubled backslashes. For example, C:\App\a.exe becomes C:\\App\\a.exe.
            appPath = appPath.replaceAll("\\\\+", "\\\\\\\\");
            result = runCommandLine("WMIC DATAFILE WHERE name=\"" + appPath + "\" get Version /format:Textvaluelist");
            result = result.split("=")[1].trim().replaceAll("(\\.0)+$", "");
        } catch (Exception e) {
            System.out.println("Can't get '" + appPath + "' application version on host: " + this.host);
            result = "";
        }
        return result;
    }

    @Override
    public String getDefaultSeeTestVersion() {
        return getApplicationVersion(SEETEST_FOLDER + "\\studioAdmin.exe");
    }

    @Override
    public String getDefaultCloudVersion() {
        return getApplicationVersion("C:\\Program Files (x86)\\Experitest\\Cloud\\Server\\cloudserver.exe");
    }


    @Override
    public void backUpCloud() {
        // Three minutes is 180000 ms.
        runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.BACK_UP_CLOUD_WINDOWS), null, (int) TimeUnit.MINUTES.toMillis(3), true);
    }

    @Override
    public Date getRemoteDate() {
        // A new formatter is made on each call, since SimpleDateFormat instances are not safe to
        // share across threads.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss Z");
        String remote_date = "";
        try {
            // the "-format "dd-MM-yyyy-HH:mm:ss"" will format the remote time according to this format
            remote_date = runPowerShellSingle("get-date -format \"dd-MM-yyyy-HH:mm:ss\"").trim();
            System.out.println("Got Date from WINDOWS remote machine : " + remote_date);
            // the 'Z' zone is appended so the remote time is parsed as a UTC date
            return DATE_FORMAT.parse(remote_date + " UTC");
        } catch (Exception e) {
            // Every failure is rewrapped with the same error code, including a null from
            // runPowerShellSingle failing on trim or text that does not fit the pattern.
            throw new AutomationException(e,
                    "Failed to run date command on the remote desktop",
                    AutomationException.DATE_FROM_REMOTE_MACHINE_WRONG);
        }
    }
}
