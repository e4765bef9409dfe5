/*
 * Gives test automation a proxy for one remote machine: each instance wraps a ClientForMachine
 * bound to a host and port, and each operation becomes a named remote call or an Ant script run.
 * Ant scripts are XML templates found by XMLScripts.convertXMLToString and run with a property map
 * built in an XMLScripts instance. Remote calls return maps, and most helpers turn a "status" of
 * "true" into the "res" value and anything else into null. Folder transfer chains the steps: zip
 * on the remote side, fetch the zip, unzip it locally, then delete the zip. Subclasses supply the
 * operating-system-specific operations through the abstract methods.
 */
package Utils;

import Utils.enums.Product;
import Utils.logs_cutter.LogType;

import experiverse.utils.manifest.MFResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Every remote operation goes through the single clientXml created in the constructor, so the
 * synchronized methods serialize their calls on this instance; many helpers further down are not
 * synchronized and can overlap with them.
 */
public abstract class SeeTestProp2 {
    /**
     * Host name or address given to the constructor; it is also used in the sleep log line.
     */
    protected String host = null;
    /**
     * Package-private and null after both constructors; getOS and getOSEnum only read what code
     * elsewhere assigns.
     */
    OperationSystems os = null;
    /**
     * Connection to the remote agent, created once per instance and shared by every method here.
     */
    protected ClientForMachine clientXml = null;
    /**
     * This field is never read; the methods take their timeouts as parameters.
     */
    final long timeout = 100000;

    /**
     * Without an explicit port the client connects on 9998.
     */
    public SeeTestProp2(String host) {
        this.host = host;
        clientXml = new ClientForMachine(host, 9998);
    }

    public SeeTestProp2(String host, int port) {
        this.host = host;
        clientXml = new ClientForMachine(host, port);
    }

    public synchronized String getHost() {
        return host;
    }

    @Deprecated
    public String getOS() {
        return this.os.getOperationSystem();
    }


    public OperationSystems getOSEnum() {
        return this.os;
    }

    public ClientForMachine getClient(){
         return this.clientXml;
    }

    /**
     * Each run asks the client for a fresh build id before executing, so two runs never share one.
     * Output printing defaults to true here when no flag is passed, and timeout is in
     * milliseconds.
     */
    protected synchronized void runScriptOnRemoteHostWithTimeOut(String script, Map<String, Object> prop, int timeout, boolean... printOutput) {
        int buildId = clientXml.getNewBuildId();
        clientXml.executeAntScript(buildId, script, prop, (printOutput.length == 0) ? true : printOutput[0], timeout);
    }


    /**
     * Same as the timed variant but without a timeout argument, and output printing defaults to
     * false when no flag is given.
     */
    public synchronized void runScriptOnRemoteHost(String script, Map<String, Object> prop, boolean... printOutput) {
        int buildId = clientXml.getNewBuildId();
        clientXml.executeAntScript(buildId, script, prop, (printOutput.length == 0) ? false : printOutput[0]);
    }

    /**
     * Generic remote call: the method name and positional arguments are passed to the client
     * unchanged, and the raw result map comes back.
     */
    public synchronized Map<String, Object> executeMethod(String method, Object[] objects) {
        return clientXml.execute(method, objects);
    }


    /**
     * Creates the local destination folders first; a failure there is only logged, and the fetch
     * is still tried. The 2000 ms pause runs after mkdirs whenever it returns.
     */
    protected synchronized void getFilesOnRemoteHost(String pathToFileFromRemote, String wherToSave) {

        //Create Folder if not exist.
        try {
            File folder = new File(wherToSave);
            folder.mkdirs();
            sleep(2000);
        } catch (Exception e) {
            System.out.println("Failed to verify folder exsitance or creating it.");
        }
        clientXml.executeGetFile(pathToFileFromRemote, wherToSave);
    }


    /**
     * Unlike getFilesOnRemoteHost, this neither creates local folders nor pauses, and passes the
     * caller's timeout to the client.
     */
    public synchronized void getFileOnRemoteHost(String pathToFileFromRemote, String whereToSave, int timeout) {
        clientXml.executeGetRemoteFile(pathToFileFromRemote, whereToSave, timeout);
    }


    /**
     * Sends the whole file in one call: it is read fully into memory, Base64-encoded and passed
     * with the remote path. On an IOException, such as a missing local file, it returns a map with
     * "status" "false" and the exception message rather than throwing.
     */
    public synchronized Map<String, Object> uploadFileToRemoteHost(String localFilePath, String remoteFilePath) {
        Map<String, Object> result = new HashMap<String, Object>();
        File localFile = new File(localFilePath);
        try (FileInputStream inFile = new FileInputStream(localFile)) {
            // Reads exactly localFile.length() bytes, so the whole file is held in memory before
            // encoding.
            byte[] data = IOUtils.toByteArray(inFile, localFile.length());

            String sendingFile = DatatypeConverter.printBase64Binary(data);
            result = clientXml.execute("uploadFileToRemoteHost", sendingFile, remoteFilePath);
        } catch (IOException e) {
            result.put("status", "false");
            result.put("message", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public synchronized String runCommandLine(final String dir, final String command) {
        return clientXml.runCommandLine(dir, command);
    }

    public synchronized String runCommandLineAsync(final String dir, final String command) {
        return clientXml.runCommandLineAsync(dir, command);
    }

    /**
     * 60 seconds converts to 60000 ms, cast to int for the script timeout.
     */
    public synchronized void runUftScriptSettings(HashMap<String, Object> props) {
        runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.DEPLOY_PROPERTIES_SCRIPT_SETTINGS_UFT), props, (int) TimeUnit.SECONDS.toMillis(60));
    }

    /**
     * Same template mechanism as runUftScriptSettings, with a 120000 ms limit.
     */
    public synchronized void runUftScenariosBuilder(HashMap<String, Object> props) {
        runScriptOnRemoteHostWithTimeOut(XMLScripts.convertXMLToString(XMLScripts.Operation.UFT_SCENARIOS_BUILDER), props, (int) TimeUnit.SECONDS.toMillis(120));
    }

    public abstract String getFileSepeartor();

    /**
     * Any failure, including a connection error or a non-String result, is turned into an empty
     * string, so callers cannot tell failure from an empty version.
     */
    public synchronized String getServerVersion() {
        try {
            Map<String, Object> result = clientXml.execute("serverVersion");
            return (String) result.get("result");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Errors are swallowed, so a failed update leaves no trace for the caller.
     */
    public synchronized void updateServer() {
        try {
            clientXml.execute("updateServer");
        } catch (Exception e) {
            //do nothing
        }
    }

    public abstract void backUpCloud();

    public abstract String getHomeDir();

    public abstract String runCommandLine(String command);

    public abstract String runCommandLineAsync(String command);

    public abstract String runPowerShellSingle(String command);

    public abstract String runPowerShellSession(String workingFolder, String... commands);

    public abstract String runPowerShellSessionWithTimeout(int timeout, String workingFolder, String... commands);

    public abstract void startAgent();

    public abstract boolean isProcessRunning(String processName);

    public abstract boolean pingMachine(String host);

    public abstract String[] getFilesNameInDir(String dirPath, String queryToSearch);

    public abstract long getFolderSize(String pathToFolder);

    public abstract long getFileSize(String fullPathName);

    /**
     * Fills the copy template with "src" as the URL and "dest" as the target file name on the
     * remote side.
     */
    public void copyFileFromURL(String url, String nameOfFile) {
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("src", url);
        xmlScript.addProp("dest", nameOfFile);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.COPY_FROM_URL), xmlScript.getProp());
    }

    public abstract void deleteFile(String dirPath, String fileName);

    public abstract void downloadApp(String path, String fileName);

    public abstract void downloadAppToFolder(String link, String Folder, String fileName);

    public abstract void getLog(LogType product, String startTime, String endTime, String destDir, String logFileNameSuffix, String logsFolderPath,
                                String prefixPattern, String suffixPattern, String timeStampSplitter, boolean generateRunTimeProps, boolean takeScreeShot);

    public abstract double getFreeSpaceMode(String hardDrive);

    public abstract void killSeeTestProcess();

    public abstract void killUFTProcess();

    public abstract void runScriptTemplate(String script, String param);

    public abstract void startSeeTestAgentProps(String command);

    public abstract void cloneProject();

    public abstract void startSeeTestProcess();

    public abstract void restartPC();

    public abstract void launchUFTAutomation(HashMap<String, Object> prop, int timeout);

    public abstract void recoverAndroid();

    public abstract void recoverIos();

    public abstract void recoverWP();

    public abstract void getThreadDump(int pid, String whereToSave);

    public abstract void deleteFolder(String path);

    public abstract String getApplicationVersion(String appPath);

    public abstract String getDefaultSeeTestVersion();

    public abstract String getDefaultCloudVersion();

    public abstract Date getRemoteDate();

    /**
     * Passes the three values, in this order, as arguments to the remote
     * "makeResultPropertiesFile" method and returns its raw map.
     */
    public Map<String, Object> makeResultPropertiesFile(String zipPath, String executionDetailsPath, HashMap<String, String> additionalProps) {
        Object[] objects = {zipPath, executionDetailsPath, additionalProps};
        return executeMethod("makeResultPropertiesFile", objects);
    }

    public Map<String, Object> uploadFileToManagerServer(String zipPath, String zipName) {
        Object[] objects = {zipPath, zipName};
        return executeMethod("uploadFileToManagerServer", objects);
    }

    public abstract boolean isSeetestUp();

    public abstract void removeProperty(String key);

    /**
     * Runs the DELETE_SPECIAL_DIR template with an empty property map; the target folder is
     * decided by the template itself.
     */
    public void deleteSpecialDir() {
        XMLScripts xmlScript = new XMLScripts();
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.DELETE_SPECIAL_DIR), xmlScript.getProp());
    }

    /**
     * Blocks the calling thread; an interruption or other exception ends the wait early and is
     * only logged to stderr.
     */
    public void sleep(long timeToWait) {
        try {
            System.out.println("Remote Machine: " + getHost() + " is Sleeping for " + timeToWait + " ms.");
            Thread.sleep(timeToWait);
        } catch (Exception e) {
            System.err.println("Failed to sleep.");
        }
    }

    //addProp Seetest properties to machine
    public synchronized void setProperties(String path, HashMap<String, String> propName) {
        Object[] objects = {path, propName};
        executeMethod("setProperties", objects);
    }

    /**
     * Replaces a single property by first deleting it and then setting it with the same one-entry
     * map, so the remote file holds only the new value for that key.
     */
    public synchronized void changeProperty(String path, String propName, String propValue) {
        HashMap<String, String> map = new HashMap<>();
        map.put(propName, propValue);

        Object[] objects = {path, map};
        executeMethod("deleteProperties", objects);
        executeMethod("setProperties", objects);
    }
    /**
     * Bulk form of the replacement: every key in the map is deleted and then set again, in that
     * order.
     */
    public synchronized void changeProperty(String path, HashMap<String,String> propValue) {

        Object[] objects = {path, propValue};
        executeMethod("deleteProperties", objects);
        executeMethod("setProperties", objects);
    }

    /**
     * Removes one key by exact name; deletePropertiesByRegex below treats its argument as a
     * pattern instead.
     */
    public synchronized void deleteProperty(String path, String property){
        Object[] objects = {path, property};
        executeMethod("deleteProperty", objects);
    }

    public synchronized void deletePropertiesByRegex(String path, String property){
        Object[] objects = {path, property};
        executeMethod("deletePropertiesByRegex", objects);
    }


    public synchronized void deleteProperties(String fullPath, HashMap<String, String> propName) {
        Object[] objects = {fullPath, propName};
        executeMethod("deleteProperties", objects);
    }

    public synchronized void setProperty(String fullPath, String key, String value) {
        Object[] objects = {fullPath, key, value};
        executeMethod("setProperty", objects);
    }

    /**
     * Returns the "text" entry of the result, or null when the remote side returns no such entry.
     */
    public synchronized String getPropertyApp(String path, String key) {
        Object[] objects = {path, key};
        Map<String, Object> map = executeMethod("getProperty", objects);
        return (String) map.get("text");
    }

    /**
     * Returns null when the remote "result" is not "true", and an empty list when it succeeds with
     * no keys. Each element of the returned "keys" array is converted with toString.
     */
    public ArrayList<String> getKeys(String path, String nodeName) {
        ArrayList<String> result = new ArrayList<>();
        Object[] objects = {path, nodeName};
        Map<String, Object> map = executeMethod("getKeys", objects);
        // A missing "result" entry makes toString throw a NullPointerException here.
        if (map.get("result").toString().equals("true")) {
            Object[] object = (Object[]) map.get("keys");
            if (object.length > 0) {
                for (int i = 0; i < object.length; i++) {
                    result.add(object[i].toString());
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Reads the remote clock as text in the form day-month-year-hour:minute:second and treats it
     * as UTC. For example, "05-03-2021-14:30:00" becomes "05-03-2021-14:30:00 UTC" and parses as
     * that UTC instant.
     */
    public Date getTime() {
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy-HH:mm:ss Z");
        Map<String, Object> map = executeMethod("getRemoteTime", new Object[0]);
        if (map.get("status").equals("success")) {
            try {
                System.out.println("Got Time From Remote Machine : " + map.get("time"));
                // The "Z" pattern letter also accepts a general zone name such as "UTC" when
                // parsing, which is why the suffix parses.
                return DATE_FORMAT.parse((String) map.get("time") + " UTC");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached both when the status is not "success" and when parsing fails, so a malformed
        // time is also reported with the map's "error" value.
        throw new AutomationException((String) map.get("error"), AutomationException.CLIENT_FOR_MACHINE_FAULT);
    }

    /**
     * Maps license entries keyed by port number to property names counted from port 8889. Key
     * "8889" becomes "floating.defaults", "8891" becomes "floating.defaults.2", and "8888" becomes
     * "floating.defaults.-1". Keys that are not integers are skipped with an error message.
     */
    public void setSeeTestAgentProps(HashMap<String, String> license){

        HashMap<String, String> licenseModifies = new HashMap<>();
        String key;
        for (Map.Entry<String, String> entry : license.entrySet()) {
            try {
                int port = Integer.parseInt(entry.getKey());
                String value = entry.getValue();
                if(port == 8889){
                    key = "floating.defaults";
                }
                else{
                    key = "floating.defaults." + (port - 8889);
                }

                licenseModifies.put(key, value);
            } catch (Exception e) {
                System.err.println("Failed to convert String to integer.");
            }
        }
        // All existing floating.defaults entries are removed before the new ones are written, so
        // ports left out of the map do not keep old values.
        deletePropertiesByRegex("","floating.defaults.*?");
        setProperties("", licenseModifies);
    }

    /**
     * Zips the remote folder into its parent directory, fetches and unzips the zip into
     * whereToSave, then deletes both zip copies in a finally block, so cleanup runs even when a
     * transfer step throws. Cleanup errors are ignored.
     */
    public void getAllFilesInFolderFromRemoteHost(String pathToFolderOnRemote, String whereToSave) {
        int timeoutForGettingFile = 45000;
        File whereToSaveFile = null;

        //Create Folder if not exist.
        try {
            whereToSaveFile = new File(whereToSave);
            whereToSaveFile.mkdirs();
        } catch (Exception e) {
            System.out.println("Failed to verify folder existence or creating it.");
        }

        //Make zip file name and paths
        String folderParentOnRemoteFullPath = pathToFolderOnRemote.substring(0, pathToFolderOnRemote.lastIndexOf(getFileSepeartor()));
        // The remote path must contain the remote file separator; with none, lastIndexOf returns
        // -1 and the substring above throws.
        String folderParentOnRemoteName = pathToFolderOnRemote.substring(pathToFolderOnRemote.lastIndexOf(getFileSepeartor())).replace(getFileSepeartor(), "");

        // With "\\" as separator, "C:\\logs\\run1" gives parent "C:\\logs" and name "run1", so the
        // zip is "C:\\logs\\run1Zip.zip" and lands locally as whereToSave/run1Zip.zip.
        String zipNameOnRemote = folderParentOnRemoteName + "Zip" + ".zip";
        String pathToZipFile = folderParentOnRemoteFullPath + getFileSepeartor() + zipNameOnRemote;
        String pathToZipOnLocal = whereToSave + File.separator + zipNameOnRemote;

        try {
            zipFolder(folderParentOnRemoteFullPath, zipNameOnRemote, pathToFolderOnRemote, null);

            // send Zip folder and Unzip it.
            getFileOnRemoteHost(pathToZipFile, pathToZipOnLocal, timeoutForGettingFile);
            // Extracts into whereToSave itself, so the folder's contents end up directly in the
            // destination.
            ZipUtils.unZip(pathToZipOnLocal, whereToSave);
        } finally {
            //remove files zip locally and remote
            try {
                // The local zip is deleted first and then the remote one; an exception in the
                // remote delete is swallowed like any other cleanup error.
                File file = new File(pathToZipOnLocal);	//locally
                file.delete();
                deleteFile(folderParentOnRemoteFullPath, zipNameOnRemote);	//remote
            } catch (Exception e) {
                //ignore exception
            }

        }
    }

    /**
     * Unlike getAllFilesInFolderFromRemoteHost, this writes the zip inside the remote folder,
     * unzips into a subfolder named after it, and deletes only the local zip. There is no finally
     * block, so a failed step skips the local deletion.
     */
    public void getFolderFromRemoteHost(String pathToFolderOnRemote,
                                        String whereToSave) {
        int timeoutForGettingFile = 30000;

        //Create Folder if not exist.
        try {
            File folder = new File(whereToSave);
            folder.mkdirs();
            sleep(2000);
        } catch (Exception e) {
            System.out.println("Failed to verify folder exsitance or creating it.");
        }

        //Make zip file name and paths
        String[] splittedPathh = pathToFolderOnRemote.split(":?[\\\\/]");
        // The split regex breaks on "/" or "\" with an optional colon before it. "C:\\data\\logs"
        // yields ["C","data","logs"], so folderName is "logs.zip"; a trailing separator leaves no
        // empty last element because split drops trailing empty strings.
        String folderName = splittedPathh[splittedPathh.length - 1] + ".zip";
        // The zip path sits inside the folder being zipped, for example
        // "C:\\data\\logs\\logs.zip".
        String pathToZipFile = pathToFolderOnRemote + getFileSepeartor() + folderName;
        String pathToZipOnLocal = whereToSave + File.separator + folderName;
        // Gives the local extraction folder, for example whereToSave/logs for
        // whereToSave/logs.zip.
        String pathToZipFolderOnLocal = pathToZipOnLocal.replace(".zip", "");

        // zip folder remotely
        zipFolder(pathToFolderOnRemote, folderName, pathToFolderOnRemote, null);
        // Fixed pauses of 3000, 1000 and 2000 ms separate the remote zip, the fetch, the unzip and
        // the return.
        sleep(3000);
        // send Zip folder and Unzip it.
        getFileOnRemoteHost(pathToZipFile, pathToZipOnLocal, timeoutForGettingFile);
        sleep(1000);
        ZipUtils.unZip(pathToZipOnLocal, pathToZipFolderOnLocal);
        //remove zip file locally
        try {
            File file = new File(pathToZipOnLocal);
            file.delete();
        } catch (Exception e) {
            //ignore exception
        }

        sleep(2000);
    }

    /**
     * The copy timeout is passed through to the remote side. A failure is only printed and never
     * thrown, and the 2000 ms pause runs either way.
     */
    public void copyFileAndPasteOnRemote(String pathToSrcFolderOnRemote, String pathForNewFile, int timeout) {
        Object[] objects = {pathToSrcFolderOnRemote, pathForNewFile, timeout};
        Map<String, Object> map = executeMethod("copyFileAndPasteOnRemote", objects);
        // Success is detected by any value in the result map equal to "Copy succeed", whatever its
        // key.
        if (!map.containsValue("Copy succeed")) {
            System.out.println("Copy on remote failed!");
        }
        sleep(2000);
    }

    public void createNewDirectoryOnRemote(String pathForNewFile) {
        Object[] object = {pathForNewFile};
        Map<String, Object> map = executeMethod("createNewDirectoryOnRemote", object);
        // Unlike copyFileAndPasteOnRemote, a missing "Creation succeed" value throws instead of
        // only logging.
        if (!map.containsValue("Creation succeed")) {
            throw new AutomationException("Failed to create " + pathForNewFile + " on the remote machine", AutomationException.CLIENT_FOR_MACHINE_FAULT);
        }
    }

    public boolean checkPathExists(String fullPath) {
        Object[] params = {fullPath};
        Map<String, Object> r = clientXml.execute("pathExists", params);
        // Boolean.valueOf gives false both for a missing "exists" entry and for any text other
        // than "true" ignoring case.
        return Boolean.valueOf((String) r.get("exists"));
    }

    /**
     * Builds the ZIP_FOLDER Ant properties: dest is the output directory, zipFile the archive
     * name, basedir the folder whose contents are zipped, and files an Ant include pattern.
     */
    public void zipFolder(String dest, String zipFile, String basedir, String files) {
        //dest: the folder were the zipped file created (*not a file !!).
        //basedir: folder to zip.
        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("zip.folder", dest);
        xmlScript.addProp("zip.name", zipFile);
        xmlScript.addProp("folder.to.zip", basedir);
        if (files == null || files.isEmpty()) {
            xmlScript.addProp("files.to.zip", "**/*");
        } else {
            xmlScript.addProp("files.to.zip", files);
        }
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.ZIP_FOLDER), xmlScript.getProp());
    }

    /**
     * Runs the UNZIP_FILE template on the remote machine; both paths are remote.
     */
    public void unZipFile(String src, String zipFolder) {
        //src: zip file to extract.
        //zipFolder: the folder were the zipped file will be extract (*not a file !!).

        XMLScripts xmlScript = new XMLScripts();
        xmlScript.addProp("unzip.file", src);
        xmlScript.addProp("unzip.folder", zipFolder);
        runScriptOnRemoteHost(XMLScripts.convertXMLToString(XMLScripts.Operation.UNZIP_FILE), xmlScript.getProp());
    }

    public abstract int findProductPid(Product product);

    /**
     * Downloads a file from a link on the remote machine.
     *
     * @param filepath  the path to the destination file to be created
     * @param link      the link of the file to download
     * @param overwrite whether to overwrite existing files
     * @return the remote result, or null on failure
     */
    public String downloadFile(String filepath, String link, boolean overwrite) {
        Object[] params = {filepath, link, overwrite};
        Map<String, Object> r = clientXml.execute("downloadFile", params);
        // A "status" other than "true" gives null; a missing "status" entry throws a
        // NullPointerException on the equals call, as in the helpers below.
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    /**
     * Returns null when the remote call fails, so callers that unbox the Boolean must handle null.
     * A "res" of "true" ignoring case gives TRUE, and anything else FALSE.
     */
    public Boolean deleteFile(String filepath) {
        Object[] params = {filepath};
        Map<String, Object> r = clientXml.execute("deleteFile", params);
        return (r.get("status").equals("true")) ? Boolean.valueOf((String) r.get("res")) : null;
    }

    /**
     * The bytes are Base64-encoded so they can travel as a text argument; readFile below reverses
     * this on the reply.
     */
    public Boolean writeFile(byte[] body, String filepath) {
        String bodyBase64 = DatatypeConverter.printBase64Binary(body);
        Object[] params = {filepath, bodyBase64};
        Map<String, Object> r = clientXml.execute("writeFile", params);
        return (r.get("status").equals("true")) ? Boolean.valueOf((String) r.get("res")) : null;
    }

    /**
     * Returns the decoded bytes of "res" on success and null on failure.
     */
    public byte[] readFile(String filepath) {
        Object[] params = {filepath};
        Map<String, Object> r = clientXml.execute("readFile", params);
        return (r.get("status").equals("true")) ? DatatypeConverter.parseBase64Binary((String) r.get("res")) : null;
    }

    /**
     * Same three-way result as deleteFile: null when the call fails, otherwise the parsed "res".
     */
    public Boolean testFilePath(String filepath) {
        Object[] params = {filepath};
        Map<String, Object> r = clientXml.execute("testFilePath", params);
        return (r.get("status").equals("true")) ? Boolean.valueOf((String) r.get("res")) : null;
    }

    /**
     * Expects "res" in the form "path;flag". For example, "C:\\apps\\a.apk;true" gives
     * MFResult("C:\\apps\\a.apk", true). A failed call or an empty "res" gives null, and a "res"
     * without ";" makes spl[1] throw.
     */
    public MFResult manifestFile(String rootDirectory, String link, Map<String, String> filesHashesCache) {
        Object[] params = {rootDirectory, link, filesHashesCache};
        Map<String, Object> r = clientXml.execute("manifestFile", params);
        if (!r.get("status").equals("true")) return null;
        String res = (String) r.get("res");
        if (res.isEmpty()) return null;
        String[] spl = res.split(";");
        String path = spl[0];
        Boolean isTouched = Boolean.valueOf(spl[1]);
        return new MFResult(path, isTouched);
    }

    /**
     * Returns the hex text that the remote side computes, or null on failure; the hashing happens
     * remotely.
     */
    public String toMD5Hex(String filepath) {
        Object[] params = {filepath};
        Map<String, Object> r = clientXml.execute("toMD5Hex", params);
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    public String toSHA1Hex(String filepath) {
        Object[] params = {filepath};
        Map<String, Object> r = clientXml.execute("toSHA1Hex", params);
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    /**
     * The remote side returns paths joined by ";". An empty "res" becomes an empty array, so null
     * means only failure. For example, "a.txt;b.txt" gives two entries.
     */
    public String[] listFilepaths(String dirpath) {
        Object[] params = {dirpath};
        Map<String, Object> r = clientXml.execute("listFilepaths", params);
        if (!r.get("status").equals("true")) return null;
        String res = (String) r.get("res");
        if (res.isEmpty()) return new String[0];
        return res.split(";");
    }

    /**
     * Same encoding as listFilepaths, but for subdirectories.
     */
    public String[] listDirpaths(String dirpath) {
        Object[] params = {dirpath};
        Map<String, Object> r = clientXml.execute("listDirpaths", params);
        if (!r.get("status").equals("true")) return null;
        String res = (String) r.get("res");
        if (res.isEmpty()) return new String[0];
        return res.split(";");
    }

    public void deleteAppiumReports(){
         clientXml.executeDeleteAppiumReports();
    }

    /**
     * Returns the remote side's value for the given property name, or null when the call fails.
     */
    public String resolveProperty(String prop) {
        Object[] params = {prop};
        Map<String, Object> r = clientXml.execute("resolveProperty", params);
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    /**
     * Returns only the remote "res" flag parsed as a Boolean, or null on failure; execAndWait
     * below returns the text result instead.
     */
    public Boolean exec(String workingDirectory, String command) {
        Object[] params = {workingDirectory, command};
        Map<String, Object> r = clientXml.execute("exec", params);
        return (r.get("status").equals("true")) ? Boolean.valueOf((String) r.get("res")) : null;
    }

    public String execAndWait(String workingDirectory, String command) {
        Object[] params = {workingDirectory, command};
        Map<String, Object> r = clientXml.execute("execAndWait", params);
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    /**
     * Sends an empty argument array; null means the remote call failed.
     */
    public String getCWD() {
        Object[] params = {};
        Map<String, Object> r = clientXml.execute("getCWD", params);
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    public String getBuildsDir() {
        Object[] params = {};
        Map<String, Object> r = clientXml.execute("getBuildsDir", params);
        return (r.get("status").equals("true")) ? (String) r.get("res") : null;
    }

    /**
     * use this class to run the suitable script on remote machine.
     */
    protected static class XMLScripts {
        /**
         * Each instance owns its own prop map, filled with addProp and handed to a script run
         * through getProp.
         */
        public XMLScripts() {
            prop.clear();
        }

        /**
         * Each constant names a template whose file is the stored name plus ".xml".
         */
        enum Operation {
            CHANGE_PROP("changeProp"),
            CLONE_PROJECT("cloneProject"),
            CLONE_PROJECT_MAC("cloneProjectMac"),
            COPY_FROM_URL("copyFileFromURL"),
            DELETE_SPECIAL_DIR("delSpecialFolder"),
            DELETE_FILE("deleteFile"),
            DOWNLOAD_APP("downloadApp"),
            COMMANDLINETEMPLATE("commandLineTemplate"),
            GET_LOGS_WINDOWS("getLogsWindows"),
            GET_LOGS_MAC("getLogsMac"),
            KILL_SEE_TEST("killSeeTest"),
            KILL_UFT("killUFT"),
            LAUNCH_UFT("launchUFTAutomation"),
            MAC_TEMPLATE("macTemplate"),
            RECOVER_ANDROID("recoverAndroid"),
            RECOVER_IOS("recoverIOS"),
            RECOVER_WP("recoverWP"),
            RESTART_PC("restartPC"),
            REMOVE_AGENTS_PROP("removeAgentProps"),
            REMOVE_PROP("removeProp"),
            REMOVE_PROP_MAC("removePropMac"),
            START_AGENT("StartAgent"),
            START_AGENT_MAC("StartAgentMac"),
            START_SEE_TEST("StartSeeTest"),
            START_SEE_TEST_AGENT_PROPS("StartSeeTestAgentProps"),
            ZIP_FOLDER("zipFolder"),
            UNZIP_FILE("unzipFolder"),
            DEPLOY_PROPERTIES_SCRIPT_SETTINGS_UFT("deployScriptSettingsUFT"),
            UFT_SCENARIOS_BUILDER("BuildScenariosRemote"),
            BACK_UP_CLOUD_WINDOWS("BackUpCloudWindows"),
            BACK_UP_CLOUD_MAC("BackUpCloudMac");

            String xmlFile;

            Operation(String file) {
                this.xmlFile = file;
            }

            /**
             * @return The template file name.
             */
            private String getTemplate() {
                // For example, ZIP_FOLDER resolves to "zipFolder.xml".
                return xmlFile + ".xml";
            }

        }

        /**
         * Returns the live map itself, so later addProp calls are visible to anyone holding it.
         */
        public Map<String, Object> getProp() {
            return prop;
        }

        private Map<String, Object> prop = new HashMap<>();

        /**
         * Values are always Strings even though the map is typed for Object.
         */
        protected void addProp(String propKey, String propValue) {
            prop.put(propKey, propValue);
        }

        /**
         * Reads the xml script template of the given operation.
         *
         * @param operation - the required xml script.
         * @return File in String format.
         */
        public static String convertXMLToString(Operation operation) {
            BufferedReader reader = null;
            // Searches four places in order: regression_stable/buildTemplate and
            // CIBranch/buildTemplate relative to the working directory, buildTemplate under
            // user.dir, and finally the classpath root. The first existing file wins.
            File template = new File(new File("regression_stable", "buildTemplate"), operation.getTemplate());
            if (!template.exists()) {
                template = new File(new File("CIBranch", "buildTemplate"), operation.getTemplate());
                if (!template.exists()) {
                    template = new File(new File(System.getProperty("user.dir"), "buildTemplate"), operation.getTemplate());
                    if (!template.exists()) {
                        try {
                            // A template missing from the classpath makes getResource return null;
                            // the resulting NullPointerException is caught and printed, leaving
                            // reader null.
                            InputStream in = SeeTestProp2.class.getClassLoader().getResource(operation.getTemplate()).openStream();
                            reader = new BufferedReader(new InputStreamReader(in));
                            System.out.println(SeeTestProp2.class.getClassLoader().getResource(operation.getTemplate()).toURI().toString());
                        } catch (URISyntaxException | IOException | NullPointerException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // A classpath reader is used only when none of the three files exists; its text is
            // returned and the reader is closed in every case.
            if (reader != null) {
                try {
                    return IOUtils.toString(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
            System.out.println("And this is the path to user.dir: " + new File(System.getProperty("user.dir")).getAbsolutePath());
            System.out.println("This is the path to file: " + template.getAbsolutePath());
            try {
                // Reached when a file candidate exists or the classpath read failed. In the second
                // case the last candidate, under user.dir, is read, and its absence ends in
                // AutomationException.
                return FileUtils.readFileToString(template);
            } catch (IOException e) {
                System.out.println("failed to operate FileUtils.readFileToString on " + " " + template.getAbsolutePath());
                e.printStackTrace();
                throw new AutomationException(null, "Didn't manage to recuit xml script from BuildTemplate Folder ", AutomationException.OTHER);
            }
        }
    }

    /**
     * Changes the content of an element in an xml file on the remote machine.
     *
     * @param cloudConfFilePath - The xml file path.
     * @param nodeName          - the node name
     * @param nodeValue         - The new xml element content.
     */
    public boolean ChangeXmlElementContent(String cloudConfFilePath, String nodeName, String nodeValue) {
        Object[] objects = {cloudConfFilePath, nodeName, nodeValue};
        Map<String, Object> map = executeMethod("changeXML", objects);
        // Succeeds only if some value in the result equals Boolean.TRUE; a String "true" does not
        // match.
        if (map.containsValue(true)) {
            System.out.println("changed " + nodeName + " value to " + nodeValue);
            return true;
        }
        System.out.println("did not change " + nodeName + " value to " + nodeValue);
        return false;
    }

    public void clearAntExecutionData() {
        // Passes null instead of an argument array straight to the client.
        executeMethod("clearAntExecutionData", null);
    }

    public synchronized Object RunRDB_ProcessMAC(String Device_udid, String dir) {
        return clientXml.executeRunRDB_ProcessMAC(Device_udid, dir);
    }

    public synchronized Object RunRDB_CommandMac(String command, String dir) {
        return clientXml.executeRunRDB_CommandMac(command, dir);
    }

    /**
     * Prints the Appium doctor and server output and error entries from the result, then returns
     * only its "status" value.
     */
    public synchronized Object StartAppiumServerMac(String HostIp) {
        Map<String,Object> result = clientXml.executeStartAppiumServerMac( HostIp);
        System.out.println("\n \n -------- Appium Doctor Results ---------------------------");
        System.out.println(result.get("AppiumDoctorOutput"));
        System.out.println(result.get("AppiumDoctorError"));
        System.out.println("\n \n\n \n -------- Appium Server Results --------------------------- \n\n");
        System.out.println(result.get("AppiumServerOutput"));
        System.out.println(result.get("AppiumServerError"));
        return  result.get("status");
    }

    public synchronized Object DestroyRDB_ProcessMAC() {
        return clientXml.executeDestroyRDB_ProcessMAC();
    }

    /**
     * Accepts only text Integer.parseInt can read as an int. "42" and "-7" give true;
     * "2147483648", "4.2", "" and null give false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        } catch(NullPointerException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

}
