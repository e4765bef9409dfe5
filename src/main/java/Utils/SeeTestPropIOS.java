/*
 * Implements remote-host operations for a Mac machine on top of SeeTestProp2, mostly by sending
 * shell commands through runCommandLine and parsing the returned text. Longer jobs, such as
 * downloads, log collection, cloning and cloud backup, are sent as XMLScripts templates filled
 * with named properties and run through runScriptOnRemoteHost or its timed variant. The PowerShell
 * methods return the text "Unsupported on mac". The UFT, restart, iOS and Windows Phone recovery
 * methods throw NOT_SUPPORTED. Both constructors mark the connection as OperationSystems.MAC after
 * the parent constructor runs.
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

public class SeeTestPropIOS extends SeeTestProp2{

    public SeeTestPropIOS(String host) {
        super(host);
        // Set after super(), so any value the parent constructor stored in os is replaced.
        this.os=OperationSystems.MAC;
    }

    public SeeTestPropIOS(String host, int port) {
        super(host, port);
        this.os=OperationSystems.MAC;
    }

    @Override
    public String getFileSepeartor() {
        return "/";
    }


    @Override
    public String getHomeDir() {
        // The remote shell expands ~ to the home path; downloadApp and startSeeTestAgentProps
        // build their paths on this result.
        return  runCommandLine("echo ~");
    }

    /**
     * Does nothing on Mac, so setServerUp on a Mac connection only waits and then probes.
     */
    @Override
    public void startAgent() {
    }

    @Override
    public String runCommandLine(String command) {
        // Uses "./" as the working folder, the same value the other methods pass explicitly.
        return runCommandLine("./" , command);
    }

    @Override
    public String runCommandLineAsync(String command) {
        return runCommandLineAsync("./" , command);
    }

    @Override
    public String runPowerShellSingle(String command) {
        // Returns a text marker instead of throwing, so callers get a string shaped like command
        // output.
        return "Unsupported on mac";
    }

    @Override
    public String runPowerShellSession(String dir, String... commands) {
        return "Unsupported on mac";
    }

    @Override
    public String runPowerShellSessionWithTimeout(int timeout, String workingFolder, String... commands) {
        return "Unsupported on mac";
    }

    /**
     * Fills the MAC_TEMPLATE script with "command" and "arg". killSeeTestProcess and
     * recoverAndroid use it to run killall on a process name.
     */
    @Override
    public void runScriptTemplate(String command, String argument) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("command" , command);
        xmlScript.addProp("arg" , argument);
        this.runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.MAC_TEMPLATE) , xmlScript.getProp());
    }

    @Override
    public void removeProperty(String key) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("key" , key);
        this.runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.REMOVE_PROP_MAC) , xmlScript.getProp());
    }

    @Override
    public boolean isProcessRunning(String process) {
        // pgrep exits non-zero when nothing matches, so the echo after && runs only for a running
        // process. The marker "Runninng" must be spelled the same on both lines.
        String result = this.runCommandLine("./" , "pgrep " + process + " && echo Runninng");
        return result == null ? false : result.contains("Runninng");
    }

    @Override
    public boolean pingMachine(String ip) {
        System.out.println("Ping machine " + ip);
        String totalResult = "";
        // Runs ping on the local machine through ProcessBuilder, not on the remote host, sending
        // three packets; stderr is merged into the stream read below.
        ProcessBuilder builder = new ProcessBuilder("ping", "-c", "3", ip);
        builder.redirectErrorStream(true);
        Process p = null;
        try
        {
            p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Reads four lines, because each read happens in the condition before i < 3 is tested,
            // for i from 0 to 3. The lines are joined with no separator, which is enough for the
            // contains check below.
            for(int i=0;(totalResult = totalResult + r.readLine()) != null && i < 3 ;i++) {
            }
            p.destroy();
            if(totalResult.contains("64 bytes from " + ip + ": icmp_seq=")) {
                return true;
            } else
            {
                return false;
            }
        } catch (IOException e)
        {
            if (p != null) {
                p.destroy();
            }
            return false;
        }

    }

    @Override
    public String[] getFilesNameInDir(String dir, String queryToSearch) {
        String result = runCommandLine(dir , "ls " +  queryToSearch);
        // Splits the output into one entry per line. A null result is passed on as null rather
        // than as an empty array.
        return result == null ? null : result.split("\n");
    }

    @Override
    public long getFolderSize(String folder) { // return in bytes
        String result = runCommandLine("./" , "du -hs " + folder);

        int factor = 1;
        if(result != null) {
            // Keeps the text before the folder name, so "1.5G\t/tmp/x" gives "1.5G". split treats
            // folder as a regular expression.
            String size = result.split(folder)[0].trim();
            String number = size.substring(0, size.length() - 1);
            // The cases fall through, so G multiplies by 1000 three times, M twice and K once. For
            // example, "1.5G" becomes 1.5 × 1,000,000,000 = 1,500,000,000. Any other last letter,
            // such as B, leaves factor 1, but that letter is still dropped from number.
            switch (size.substring(size.length() - 1, size.length())) {
                case "G":
                    factor *= 1000;
                case "M":
                    factor *= 1000;
                case "K":
                    factor *= 1000;
                default:
                    break;
            }

            return (long) (Double.parseDouble(number) * factor);
        }

        return 0;
    }

    /**
     * Single quotes keep spaces in the path intact, and tr removes the padding spaces before the
     * count so Long.valueOf can parse it.
     */
    @Override
    public long getFileSize(String file) {
        // wc -c gives the byte count alone; the eighth field of ls -l moved with the columns'
        // spacing (a mode with '@' or another ls layout put the date or time there).
        return Long.valueOf(runCommandLine("wc -c < '" + file + "' | tr -d ' '"));
    }

    @Override
    public void deleteFile(String dir, String fileName) {
        // Joins dir and fileName with "/" inside single quotes, so spaces survive. -R removes
        // folders too, and -f keeps rm quiet when nothing is there.
        this.runCommandLine("./" , "rm -Rf '" + dir + "/" + fileName + "'");
    }

    @Override
    public void deleteFolder(String dir) {
        this.runCommandLine("rm -rf '" + dir + "'");
    }

    @Override
    public void downloadApp(String url, String nameOfFile) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("src" , url);
        // Asks the remote for its home on each call, so the download lands in ~/Applications.
        // downloadAppToFolder runs the same script with a folder chosen by the caller.
        xmlScript.addProp("dirs" , this.getHomeDir() + "/Applications");
        xmlScript.addProp("file" , nameOfFile);
        this.runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.DOWNLOAD_APP) , xmlScript.getProp());
    }

    @Override
    public void downloadAppToFolder(String url, String folder, String nameOfFile)
    {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("src" , url);
        xmlScript.addProp("dirs" , folder);
        xmlScript.addProp("file" , nameOfFile);
        this.runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.DOWNLOAD_APP) , xmlScript.getProp());
    }

    @Override
    public void getLog(LogType product, String startTime, String endTime, String destDir,
                       String logFileNameSuffix, String logsFolderPath, String prefixPattern,
                       String suffixPattern, String timeStampSplitter, boolean generateRunTimeProps, boolean takeScreeShot) {
        XMLScripts xmlScript = new XMLScripts();
        // Every argument reaches the GET_LOGS_MAC script as a string property; the two flags
        // become "true" or "false".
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
        this.runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.GET_LOGS_MAC), xmlScript.getProp());
    }

    @Override
    public void startSeeTestProcess() {
        // Opens SeeTest only when no JavaApplicationStub process is running, so repeated calls do
        // nothing while it is up.
        if(!this.isProcessRunning("JavaApplicationStub")){
            this.runCommandLine("./" , "open /Applications/SeeTest/SeeTestAutomation.app");
        }
    }

    @Override
    public void killSeeTestProcess() {
        // Kills every process named JavaApplicationStub, the same name that startSeeTestProcess
        // and isSeetestUp check for.
        runScriptTemplate("killall", "JavaApplicationStub");
    }

    @Override
    public void killUFTProcess() {
        throw new AutomationException(null , "UFT is not supported in Mac Operation System" , AutomationException.NOT_SUPPORTED);
    }

    @Override
    public void startSeeTestAgentProps(String fileName) {
        // The agents properties file is expected in this folder under the remote home; fileName is
        // appended to it for the -agents-properties-file argument.
        String configurationDir = this.getHomeDir() + "/SeeTestProjectData/out/Products/SeeTestAutomation/SessionID/configuration";
        this.runCommandLine("./" , "open /Applications/SeeTest/SeeTestAutomation.app --args -auto -agents-properties-file=" + configurationDir + "/" + fileName);
    }

    @Override
    public void cloneProject() {
        // Allows 540000 ms, which is nine minutes, for the clone, with no script properties.
        this.runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.CLONE_PROJECT_MAC) , null ,540000);
    }

    @Override
    public void launchUFTAutomation(HashMap<String,Object> props, int timeout) {
        throw new AutomationException(null , "UFT is not supported in Mac Operation System" , AutomationException.NOT_SUPPORTED);
    }

    @Override
    public void restartPC() {
        throw new AutomationException(null , "Restart Command Supported but after reboot Mac demand password " , AutomationException.NOT_SUPPORTED);
    }

    @Override
    public void recoverAndroid() {
        runScriptTemplate("killall" , "adb");
        // Pauses three seconds after killall adb, so callers continue only after that wait.
        this.sleep(3000);
    }

    @Override
    public void recoverIos() {
        throw new AutomationException(null ,
                "need to delete certain files and reinstall itunes, in order to 'restart' iTunes" , AutomationException.NOT_SUPPORTED );
    }

    @Override
    public void recoverWP() {
        throw new AutomationException(null ,
                "local Windows Phone Device is Not Supported on SeeTest running on Mac" , AutomationException.NOT_SUPPORTED);
    }

    /**
     * Parses "df -h" output, where index 3 of a data row is the Avail column, e.g. "20.5Gi".
     * Returns 0 when the output is null or has no data row.
     */
    @Override
    public double getFreeSpaceMode(String hardDrive) {
        double freebytes = 0;
        String result = runCommandLine("./" , "df -h");
        if(result != null) {
            String[] lines = result.split("\n");

            if (lines.length > 1) {
                // Reads only the first data row of df, whatever hardDrive names.
                String[] diskProps = lines[1].split("\\s+");
                String freeSpace = diskProps[3].trim();
                // Removing digits and dots leaves only the unit, so "20.5Gi" gives "Gi".
                String unit = freeSpace.replaceAll("[\\d.]+", "");
                // Drops the two-letter unit, so "20.5Gi" leaves "20.5".
                freeSpace = freeSpace.substring(0, freeSpace.length() - 2);
                double factor = 1;
                // Falls through as in getFolderSize: Gi multiplies by 1000 three times, so 20.5Gi
                // becomes 20.5 × 1e9 = 20,500,000,000. Any other unit keeps factor 1.
                switch (unit) {
                    case "Gi":
                        factor *= 1000;
                    case "Mi":
                        factor *= 1000;
                    case "Ki":
                        factor*=1000;
                    default:
                        break;
                }
                freebytes = Double.parseDouble(freeSpace) * factor;
            }
        }

        return freebytes;
    }

    @Override
    public boolean isSeetestUp() {
        return this.isProcessRunning("JavaApplicationStub");
    }

    @Override
    public int findProductPid(Product product) {
        String pid = "";
        // Runs jps -v under sudo in the background and also directly. The unquoted backticks
        // collapse all output onto one space-separated line, which each pattern below searches.
        String proc = runCommandLine("echo `sudo jps -v & jps -v`");

        // Product values other than these three leave pid as the empty string.
        switch (product){
            case SEETEST:
                // Matches one space, dot, star or bar, then a lazily captured pid, then "
                // MacLauncher" with "SeeTest" later on. Only the first match in the text is used.
                Pattern p = Pattern.compile("[ .*|](\\d+?) MacLauncher.*?SeeTest");
                Matcher m = p.matcher(proc);
                if(m.find()){
                    pid = m.group(1);
                }
                break;

            case CLOUD_AGENT:
                p = Pattern.compile("[ .*|](\\d+?) UnixLauncher.*?cloudagent");
                m = p.matcher(proc);
                if(m.find()){
                    pid = m.group(1);
                }
                break;

            case CLOUD_SERVER:
                p = Pattern.compile("[ .*|](\\d+?) UnixLauncher.*?cloudserver");
                m = p.matcher(proc);
                if(m.find()){
                    pid = m.group(1);
                }
                break;
        }

        // -1 is the not-found value, returned with a message whenever isInteger rejects pid.
        if(isInteger(pid)){
            return Integer.valueOf(pid);
        } else {
            System.err.println("Unable to retrieve " + product.getProduct() + " pid from machine : " + this.getHost());
            return -1;
        }
    }

    @Override
    public void getThreadDump(int pid, String whereToSave) {
        System.out.println("Taking thread dump for pid " + pid);
        // jstack runs under sudo on the remote, and its dump is redirected into the quoted
        // whereToSave path. The printed text is only what the command itself returns.
        System.out.println(this.runCommandLine("sudo jstack " + pid + " > '" + whereToSave + "'"));
    }

    @Override
    public String getApplicationVersion(String appPath) {
        String result = null;
        try {
            result = runCommandLine("mdls -name kMDItemVersion " + appPath);
            // mdls prints a line like kMDItemVersion = "1.2.3", and the part after = with
            // whitespace and quotes removed gives 1.2.3. A null result or a missing = throws, and
            // the method then returns an empty string.
            result=result.split("=")[1].replaceAll("[\\s\"]", "");
        } catch (Exception e){
            System.out.println("Can't get '" + appPath + "' application version on host: " + this.host);
            result= "";
        }
        return result;
    }


    @Override
    public String getDefaultSeeTestVersion() {
        return this.getApplicationVersion("/Applications/SeeTest/SeeTestAutomation.app");
    }

    @Override
    public String getDefaultCloudVersion() {
        return null; // not relevant on mac
    }

    @Override
    public void backUpCloud() {
        // Gives the backup three minutes, which is 180000 ms, with no script properties.
        this.runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.BACK_UP_CLOUD_MAC),
                null,(int) TimeUnit.MINUTES.toMillis(3), true);
    }

    @Override
    public Date getRemoteDate() {
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss Z");
        String remote_date = "";
        try {
            // The remote command prints day-month-year-time with no zone, in the same order as
            // DATE_FORMAT.
            remote_date = runCommandLine("date \"+%d-%m-%Y-%H:%M:%S\"").trim();
            System.out.println("Got Date from MAC remote machine : " + remote_date);
            // Appending " UTC" lets the Z pattern parse a zone, so the remote clock is read as UTC
            // whatever zone the Mac uses. Any failure, including null output, is rethrown as
            // DATE_FROM_REMOTE_MACHINE_WRONG with the original exception as its cause.
            return DATE_FORMAT.parse(remote_date + " UTC");
        } catch (Exception e) {
            throw new AutomationException(e,
                    "Failed to run date command on the remote desktop",
                    AutomationException.DATE_FROM_REMOTE_MACHINE_WRONG);
        }
    }

    @Override
    public void createNewDirectoryOnRemote(String pathForNewFile) {
        // mkdir -p creates missing parents and accepts a folder that already exists. After a
        // half-second pause, chmod -R 777 opens the whole tree to all users. The path is not
        // quoted in either command, so it must not contain spaces.
        this.runCommandLine("mkdir -p " +pathForNewFile );
        this.sleep(500);
        this.runCommandLine("chmod -R 777 "  + pathForNewFile );
    }
}
