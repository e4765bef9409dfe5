/*
 * Runs test commands on a remote grid host and hides the distance between local files and that
 * host. Commands that take a local file or folder upload it first, record a local-to-remote
 * mapping, then pass the call to the parent Client. After each command, a result flagged for
 * download is fetched to the local machine, and its local path replaces the result's "source".
 * Device-selection calls fail, and video-recording calls are no-ops. Report generation and
 * releaseClient hand this client back to the GridClient. All transfers share one ConnectionInfo
 * built in the constructor.
 */
package com.torlelin.client;

import com.torlelin.client.file.transfer.ConnectionInfo;
import com.torlelin.client.file.transfer.DownloadInfo;
import com.torlelin.client.file.transfer.FileTransferService;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * For internal use only.
 */
class ExecutionClient extends Client {

    private ILogger logger;
    /**
     * May be null; every release path checks it before calling releaseDeviceFromExecution.
     */
    private GridClient gridClient;
    private String sessionId;
    /**
     * Host, session, port, prefix and security flag used by every FileTransferService upload and
     * download.
     */
    private ConnectionInfo connectionInfo;

    ExecutionClient(GridClient gridClient, String ehmHostOrIp, int ehmPort, boolean secured, String sessionId, String urlPathPrefix) {
        super(ehmHostOrIp, ehmPort, secured, sessionId, urlPathPrefix);
        this.gridClient = gridClient;
        this.sessionId = sessionId;
        // Colons in the session id become underscores for the transfer connection only, so "abc:1"
        // becomes "abc_1"; the parent and getSessionId keep the raw id.
        connectionInfo = new ConnectionInfo(ehmHostOrIp, sessionId.replaceAll(":", "_"), ehmPort, urlPathPrefix, secured);
        logger = Utils.initDefaultLogger(Level.INFO);
    }

    @Override
    public void setDevice(String device) {
        // Always throws InternalException with INTERNAL_ERROR, so nothing reaches the server.
        handleNotAuthorizedMethodExecutionException("setDevice");
    }

    @Override
    public String waitForDevice(String query, int timeout) {
        return handleNotAuthorizedMethodExecutionException("waitForDevice");
    }

    @Override
    public String addDevice(String serialNumber, String deviceName) {
        return handleNotAuthorizedMethodExecutionException("addDevice");
    }

    @Override
    public String getDevicesInformation() {
        return handleNotAuthorizedMethodExecutionException("getDevicesInformation");
    }

    @Override
    public void startVideoRecord() {
        // Only logs and returns quietly; no recording is started on the remote side.
        handleNotAuthorizedMethodExecutionWarning("startVideoRecord");
    }

    @Override
    public String stopVideoRecord() {
        return handleNotAuthorizedMethodExecutionWarning("stopVideoRecord");
    }

    @Override
    public String setReporter(String reporterName, String inputDirectory) {
        // The directory made by Utils is what the parent receives and what the caller gets back,
        // so the caller learns the real report path.
        String testReportDirectory = Utils.createTestReportDirectory(inputDirectory);
        super.setReporter(reporterName, testReportDirectory);
        return testReportDirectory;
    }

    @Override
    public String setReporter(String reporterName, String inputDirectory, String testName) {
        String testReportDirectory = Utils.createTestReportDirectory(inputDirectory);
        super.setReporter(reporterName, testReportDirectory, testName);
        return testReportDirectory;
    }

    @Override
    public void setProjectBaseDirectory(String projectBaseDirectory) {
        // The folder is compressed with the project filter and uploaded before the parent call.
        // Non-InternalException upload failures are only logged, so the parent call still runs.
        uploadFolderToRemoteMachine(projectBaseDirectory, Utils.getProjectBaseDirectoryFileFilter());
        super.setProjectBaseDirectory(projectBaseDirectory);
    }

    @Override
    public boolean install(String path, boolean instrument, boolean keepData) {
        // Uploading first lets the remote mapping exist before install runs. A path that is not a
        // file is passed through unchanged. A missing file throws USER_INPUT_ERROR and install is
        // skipped.
        uploadFileToRemoteMachine(path);
        return super.install(path, instrument, keepData);
    }

    @Override
    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData,
                                             String keystorePath, String keystorePassword,
                                             String keyAlias, String keyPassword) {
        // The keystore is uploaded before the application, so a missing keystore stops the call
        // before the application is sent.
        uploadFileToRemoteMachine(keystorePath);
        uploadFileToRemoteMachine(path);
        return super.installWithCustomKeystore(path, instrument, keepData, keystorePath, keystorePassword,
                keyAlias, keyPassword);
    }

    @Override
    public void startAudioPlay(String audioFile) {
        uploadFileToRemoteMachine(audioFile);
        super.startAudioPlay(audioFile);
    }

    @Override
    public void simulateCapture(String picturePath) {
        uploadFileToRemoteMachine(picturePath);
        super.simulateCapture(picturePath);
    }


    @Override
    public String generateReport() {
        // Unlike the overloads, this form always releases the device when gridClient is set.
        Map<String, Object> result = execute("generateReport");

        String text = (String) result.get("text");
        // Derives the per-thread test id and manager URL from the returned text when it is a URL.
        setTestId(text);
        if(gridClient != null) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        }
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient) {
        Map<String, Object> result = execute("generateReport", releaseClient);

        String text = (String) result.get("text");
        setTestId(text);
        // The device is released only when the caller asks for it.
        if (releaseClient && (gridClient != null)) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        }
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient, String propFilePath) {
        Map<String, Object> result = execute("generateReport", releaseClient, propFilePath);

        String text = (String) result.get("text");
        setTestId(text);
        if (releaseClient && (gridClient != null)) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        }
        return text;
    }

    @Override
    public void releaseClient() {
        // The parent release runs first, then the grid device release.
        super.releaseClient();
        if(gridClient != null) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        } else {
            logger.log(Level.DEBUG, "The method releaseClient failed to releaseDeviceFromExecution, gridClient is null", null);
        }
    }

    @Override
    public void getRemoteFile(String remoteLocation, int timeout, String localFile) throws Exception {
        // The timeout is not used; the download goes straight through FileTransferService to the
        // destination Utils works out.
        String destination = Utils.getDestinationDirectory(remoteLocation, localFile);
        downloadFileFromRemoteMachine(new DownloadInfo(destination, remoteLocation));
    }

    @Override
    protected Map<String, Object> execute(String methodName, Object... args) {
        try {
            Map<String, Object> mapResult = super.execute(methodName, args);
            // The server marks results that need a file pulled back. The download's return value
            // replaces "source" with the local path, or with the remote path when no local target
            // was given.
            if (toDownloadFile(mapResult)) {
                String downloadDestination = downloadFileFromRemoteMachine();
                // A null result leaves the server's own "source" in place.
                if(downloadDestination != null) {
                    mapResult.put("source", downloadDestination);
                }
            }

            return mapResult;
        } catch (InternalException e){
            // A failure caused by the XML-RPC transport is reported as a connectivity error.
            if((e.getCause() != null)
                && (e.getCause() instanceof XmlRpcException)) {
                throw new InternalException(e.getCause(), "Connectivity Exception", InternalException.INTERNAL_ERROR);
            }
            // Any other InternalException is rethrown unchanged.
            throw e;
        }
    }

    private void setTestId(String text) {
        if(text == null) {
            return;
        }
        if((text.toLowerCase().startsWith("http://")) || (text.toLowerCase().startsWith("https://"))) {
            int index = text.lastIndexOf('/');
            if(index >= 0)
                System.setProperty("test.id." + Thread.currentThread().getId(), text.substring(index + 1));
            else
                return;
            // Only the first report URL seen in the JVM sets manager.url; later ones do not
            // replace it.
            if(System.getProperty("manager.url") == null) {
                System.setProperty("manager.url", text.split("\\/\\#")[0]);
            }
        }
    }



    private boolean toDownloadFile(Map<String, Object> mapResult) {
        // Only a value equal to Boolean.TRUE counts; a string "true" does not trigger a download.
        return (mapResult != null) && (mapResult.get("download-file") != null)
                && (mapResult.get("download-file").equals(Boolean.TRUE));
    }

    private String downloadFileFromRemoteMachine() {
        // Reads the parent's last result map rather than the map passed to execute, so it relies
        // on being called right after that command.
        Map<String, Object> map = getLastCommandResultMap();
        String clientFile = (String) map.get("client-file");
        String remoteMachineFile = (String) map.get("remote-file");
        // May be null when the server sends no decompress flag; it is passed to DownloadInfo as
        // is.
        Boolean toDecompressFile = (Boolean) map.get("decompress-file");
        if (checkDownloadParameters(clientFile, remoteMachineFile)) {
            return downloadFileFromRemoteMachine(new DownloadInfo(clientFile, remoteMachineFile, toDecompressFile));
        } else {
            // With bad parameters no transfer happens, and the remote path goes back to execute,
            // where a null leaves "source" untouched.
            return remoteMachineFile;
        }
    }

    private boolean checkDownloadParameters(String clientFile, String remoteMachineFile) {
        // The remote path is checked first; without it there is nothing to point the user to.
        if ((remoteMachineFile == null) || (remoteMachineFile.isEmpty())) {
            logger.log(Level.DEBUG, "Error: No remote machine file destination found at download request", null);
            return false;
        } else if ((clientFile == null) || clientFile.isEmpty()) {
            logger.log(Level.DEBUG, "There is no download destination specified, " +
                    "file location on remote machine: , you can download the file via 'getRemoteFile' method" + remoteMachineFile + " ", null);
            return false;
        }
        return true;
    }

    private String downloadFileFromRemoteMachine(DownloadInfo downloadInfo) {
        // An empty destination skips the transfer and hands back the remote path, so the user can
        // fetch it later with getRemoteFile.
        if (downloadInfo.getFileDestination().isEmpty()) {
            logger.log(Level.DEBUG, "File download destination not specified, you can download the file " +
                    "through 'getRemoteFile' method, file location on remote machine: " + downloadInfo.getFilePathOnRemoteMachine(), null);
            return downloadInfo.getFilePathOnRemoteMachine();
        }

        return FileTransferService.downloadFileFromRemoteMachine(downloadInfo, connectionInfo);
    }

    private void uploadFolderToRemoteMachine(String folderToUpload, FileFilter fileFilter) {
        File compressedFileToUpload = null;
        try {
            // The archive is a temporary file; the finally block deletes it whether or not the
            // upload succeeded.
            compressedFileToUpload = Utils.compressFolder(folderToUpload, fileFilter);
            String relativePathOnRemoteMachine = FileTransferService.uploadFolderToRemoteMachine(compressedFileToUpload, connectionInfo);
            // Records where the folder landed so later commands that name the local folder can be
            // resolved on the remote host.
            setRemoteFileMapping(folderToUpload, relativePathOnRemoteMachine);
        } catch (InternalException e) {
            logger.log(Level.WARN, "Failed to upload folder: " + folderToUpload + "; " + e.getMessage(), e);
            // InternalException propagates after logging; other exceptions are only logged.
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARN, "Failed to upload folder: " + folderToUpload + "; " + e.getMessage(), e);
        } finally {
            Utils.deleteFileOrDirectory(compressedFileToUpload);
        }
    }

    private void uploadFileToRemoteMachine(String path) {
        // Strings that Utils does not treat as file paths are left for the parent to send
        // unchanged.
        if (!Utils.isFilePath(path)) return;

        File fileToUpload = new File(path);
        if (fileToUpload.exists()) {
            String relativeApplicationPathOnRemoteMachine = FileTransferService.uploadFileToRemoteMachine(fileToUpload,
                    connectionInfo);
            // Maps the caller's local path to the relative path returned by the upload.
            setRemoteFileMapping(path, relativeApplicationPathOnRemoteMachine);
        } else {
            handleFileNotExistError(path);
        }
    }

    private void handleFileNotExistError(String path) {
        String errorMessage = "File: " + path + " not exists.";
        logger.log(Level.WARN, errorMessage, null);
        // Reported as a user input error, not an internal one.
        throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
    }

    /**
     * The String return type lets callers write "return handle...", but the method never returns
     * normally.
     */
    private String handleNotAuthorizedMethodExecutionException(String methodName) {
        String errorMessage = String.format("The method %s could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
    }

    private String handleNotAuthorizedMethodExecutionWarning(String methodName) {
        String errorMessage = String.format("The method %s currently could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        // The message itself becomes the method's result, so stopVideoRecord returns this text.
        return errorMessage;
    }

    /**
     * Package-private accessor for the raw, unmodified session id.
     */
    String getSessionId() {
        return sessionId;
    }
}
