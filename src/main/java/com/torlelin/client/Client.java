/*
 * Every public command funnels into execute, which builds the parameter array with the session id
 * first, swaps in remote paths registered through setRemoteFileMapping, sends one XML-RPC call and
 * keeps the reply in lastCommandResultMap before checking its status. The text and found helpers
 * then pick a single key out of that reply, and the count methods read "count" as an Integer.
 * lastCommandResultMap and remoteFileMapping are the only state shared across calls; the first is
 * overwritten by each call, including one that ends in OPERATION_FAILURE, and the second only
 * grows.
 */
package com.torlelin.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Client of the automation server. Every command is one XML-RPC call named as the Java method,
 * whose parameters are the session id followed by the method's arguments; the server answers a
 * map that holds the command's result.
 */
public class Client {

    /**
     * Built once in the constructor with the server URL; every command goes through it.
     */
    private XmlRpcClient xmlRpcClient;
    /**
     * Fixed at construction and sent as the first parameter of every call.
     */
    private String sessionId;
    /**
     * Null until the first call; it is assigned before the status check, so after a failed command
     * it holds the failing reply with its message.
     */
    private Map<String, Object> lastCommandResultMap;
    /**
     * Keys are exact local path strings; any String argument equal to a key is replaced, whatever
     * parameter it is passed as.
     */
    private Map<String, String> remoteFileMapping = new HashMap<String, String>();

    /**
     * With useSessionID the client makes its own session id; without it an empty one is sent.
     */
    public Client(String host, int port, boolean useSessionID) {
        // Public callers always get a plain http connection and a null path prefix; only the
        // package-private constructor can choose https or a prefix.
        this(host, port, false, useSessionID ? UUID.randomUUID().toString() : "", null);
    }

    Client(String host, int port, boolean secured, String sessionId, String urlPathPrefix) {
        this.sessionId = sessionId;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL((secured ? "https" : "http") + "://" + host + ":" + port
                    + Utils.fixUrlPathPrefix(urlPathPrefix) + "/xmlrpc"));
        } catch (MalformedURLException e) {
            // A bad URL comes from the caller's host, port or prefix, hence USER_INPUT_ERROR
            // rather than INTERNAL_ERROR.
            throw new InternalException(e, e.getMessage(), InternalException.USER_INPUT_ERROR);
        }
        // Extensions let the XML-RPC library send and receive values outside the base standard,
        // such as null.
        config.setEnabledForExtensions(true);
        xmlRpcClient = new XmlRpcClient();
        xmlRpcClient.setConfig(config);
    }

    /**
     * A String argument that was mapped by setRemoteFileMapping is sent as its remote path. A reply
     * whose status is false throws OPERATION_FAILURE with the server's message.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> execute(String methodName, Object... args) {
        // One extra slot holds the session id, so click("NATIVE", "x", 0, 1) is sent as
        // [sessionId, "NATIVE", "x", 0, 1].
        Object[] params = new Object[args.length + 1];
        params[0] = sessionId;
        for (int i = 0; i < args.length; i++) {
            // Non-String arguments skip the lookup; with "a.png" mapped to "/tmp/a.png",
            // simulateCapture("a.png") sends "/tmp/a.png", and an unmapped string is sent as it
            // is.
            String remotePath = (args[i] instanceof String) ? remoteFileMapping.get(args[i]) : null;
            params[i + 1] = (remotePath != null) ? remotePath : args[i];
        }
        try {
            lastCommandResultMap = (Map<String, Object>) xmlRpcClient.execute(methodName, params);
        } catch (XmlRpcException e) {
            // Transport and protocol faults, including a fault answered by the server, surface as
            // INTERNAL_ERROR.
            throw new InternalException(e, e.getMessage(), InternalException.INTERNAL_ERROR);
        }
        // Only a Boolean false status throws; a reply without a status, or with a status of
        // another type, is returned as a success.
        if (Boolean.FALSE.equals(lastCommandResultMap.get("status"))) {
            throw new InternalException(null, (String) lastCommandResultMap.get("message"), InternalException.OPERATION_FAILURE);
        }
        return lastCommandResultMap;
    }

    private String text(String methodName, Object... args) {
        // Yields null when the reply has no "text" key.
        return (String) execute(methodName, args).get("text");
    }

    private boolean found(String methodName, Object... args) {
        // Yields false when "found" is missing or is anything but Boolean true.
        return Boolean.TRUE.equals(execute(methodName, args).get("found"));
    }

    /**
     * Returns the field itself, so it reflects only the latest command.
     */
    public Map<String, Object> getLastCommandResultMap() {
        return lastCommandResultMap;
    }

    /**
     * A second mapping for the same local path replaces the first.
     */
    protected void setRemoteFileMapping(String localPath, String remotePath) {
        remoteFileMapping.put(localPath, remotePath);
    }

    public String getSessionID() {
        return sessionId;
    }

    public void setDevice(String device) {
        execute("setDevice", device);
    }

    public String waitForDevice(String query, int timeout) {
        // The query and timeout go to the server unchanged; the answer is the reply's text.
        return text("waitForDevice", query, timeout);
    }

    public String addDevice(String serialNumber, String deviceName) {
        return text("addDevice", serialNumber, deviceName);
    }

    public String getDevicesInformation() {
        return text("getDevicesInformation");
    }

    public void startVideoRecord() {
        execute("startVideoRecord");
    }

    public String stopVideoRecord() {
        return text("stopVideoRecord");
    }

    public String setReporter(String reporterName, String directory) {
        return text("setReporter", reporterName, directory);
    }

    /**
     * Both setReporter overloads use one method name and differ only in how many parameters follow
     * the session id.
     */
    public String setReporter(String reporterName, String directory, String testName) {
        return text("setReporter", reporterName, directory, testName);
    }

    public void setProjectBaseDirectory(String projectBaseDirectory) {
        execute("setProjectBaseDirectory", projectBaseDirectory);
    }

    public boolean install(String path, boolean instrument, boolean keepData) {
        // The boolean result is the reply's found flag, false when the reply lacks it.
        return found("install", path, instrument, keepData);
    }

    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData,
                                             String keystorePath, String keystorePassword,
                                             String keyAlias, String keyPassword) {
        return found("installWithCustomKeystore", path, instrument, keepData, keystorePath, keystorePassword,
                keyAlias, keyPassword);
    }

    public void startAudioPlay(String audioFile) {
        execute("startAudioPlay", audioFile);
    }

    public void simulateCapture(String picturePath) {
        execute("simulateCapture", picturePath);
    }

    public String generateReport() {
        return text("generateReport");
    }

    /**
     * All three generateReport overloads send the same method name with zero, one or two arguments
     * after the session id.
     */
    public String generateReport(boolean releaseClient) {
        return text("generateReport", releaseClient);
    }

    public String generateReport(boolean releaseClient, String propFilePath) {
        return text("generateReport", releaseClient, propFilePath);
    }

    public void releaseClient() {
        execute("releaseClient");
    }

    public void getRemoteFile(String remoteLocation, int timeout, String localFile) throws Exception {
        // The reply is not read, so success is known only from the absence of an exception;
        // localFile is an ordinary string argument and is swapped by the remote file mapping like
        // any other.
        execute("getRemoteFile", remoteLocation, timeout, localFile);
    }

    public void exit() {
        execute("exit");
    }

    public void launch(String activityURL, boolean instrument, boolean stopIfRunning) {
        execute("launch", activityURL, instrument, stopIfRunning);
    }

    public String getText(String zone) {
        return text("getText", zone);
    }

    public int getElementCount(String zone, String element) {
        // The count comes from the reply's "count" entry cast to Integer.
        return (Integer) execute("getElementCount", zone, element).get("count");
    }

    public void click(String zone, String element, int index, int clickCount) {
        execute("click", zone, element, index, clickCount);
    }

    public void click(String zone, String element, int index, int clickCount, int x, int y) {
        // This overload adds x and y after clickCount, so the server sees six arguments after the
        // session id instead of four.
        execute("click", zone, element, index, clickCount, x, y);
    }

    public void longClick(String zone, String element, int index, int clickCount, int x, int y) {
        execute("longClick", zone, element, index, clickCount, x, y);
    }

    public void clickIn(String zone, String searchElement, int index, String direction, String clickElementZone,
                        String clickElement, int clickElementIndex, int width, int height, int clickCount) {
        execute("clickIn", zone, searchElement, index, direction, clickElementZone, clickElement, clickElementIndex,
                width, height, clickCount);
    }

    public int elementGetTableRowsCount(String tableLocator, int tableIndex, boolean visible) {
        return (Integer) execute("elementGetTableRowsCount", tableLocator, tableIndex, visible).get("count");
    }

    public void elementScrollToTableRow(String tableLocator, int tableIndex, int rowIndex) {
        execute("elementScrollToTableRow", tableLocator, tableIndex, rowIndex);
    }

    public String elementSetProperty(String zone, String element, int index, String property, String value) {
        return text("elementSetProperty", zone, element, index, property, value);
    }

    public void verifyElementFound(String zone, String element, int index) {
        execute("verifyElementFound", zone, element, index);
    }

    public void verifyElementNotFound(String zone, String element, int index) {
        // Answers nothing; a failed verification surfaces only as the OPERATION_FAILURE thrown by
        // execute.
        execute("verifyElementNotFound", zone, element, index);
    }

    public void sendText(String text) {
        execute("sendText", text);
    }

    public void elementSendText(String zone, String element, int index, String text) {
        execute("elementSendText", zone, element, index, text);
    }

    public void closeKeyboard() {
        execute("closeKeyboard");
    }

    public void elementSwipe(String zone, String element, int index, String direction, int offset, int time) {
        execute("elementSwipe", zone, element, index, direction, offset, time);
    }

    public String elementGetProperty(String zone, String element, int index, String property) {
        return text("elementGetProperty", zone, element, index, property);
    }

    public String runNativeAPICall(String zone, String element, int index, String script) {
        return text("runNativeAPICall", zone, element, index, script);
    }

    public void drag(String zone, String element, int index, int xOffset, int yOffset) {
        execute("drag", zone, element, index, xOffset, yOffset);
    }

    public void elementListSelect(String listLocator, String elementLocator, int index, boolean click) {
        execute("elementListSelect", listLocator, elementLocator, index, click);
    }

    public boolean waitForElement(String zone, String element, int index, int timeout) {
        // The timeout is forwarded unchanged, and a missing element shows as false rather than as
        // an exception, unlike verifyElementFound.
        return found("waitForElement", zone, element, index, timeout);
    }

    public String capture(String lineName) {
        return text("capture", lineName);
    }

    public String getDeviceLog() {
        return text("getDeviceLog");
    }

    public void clearDeviceLog() {
        execute("clearDeviceLog");
    }

    public void releaseDevice(String deviceName, boolean releaseAgent, boolean removeFromDeviceList,
                              boolean releaseFromCloud) {
        // The three flags are forwarded in this order after the device name.
        execute("releaseDevice", deviceName, releaseAgent, removeFromDeviceList, releaseFromCloud);
    }

    public boolean reboot(int timeout) {
        // Success is reported through found, so a missing flag reads as false.
        return found("reboot", timeout);
    }

    public String hybridRunJavascript(String zone, int index, String script) {
        return text("hybridRunJavascript", zone, index, script);
    }

    public void closeDevice() {
        execute("closeDevice");
    }

    public void openDevice() {
        execute("openDevice");
    }

    public void swipe(String direction, int offset, int time) {
        execute("swipe", direction, offset, time);
    }

    public boolean uninstall(String application) {
        return found("uninstall", application);
    }

    public void applicationClearData(String packageName) {
        execute("applicationClearData", packageName);
    }

    public boolean applicationClose(String packageName) {
        // Returns the found flag; the scenarios ignore it and verify the closed screen separately.
        return found("applicationClose", packageName);
    }

    public void setDefaultTimeout(int newTimeout) {
        execute("setDefaultTimeout", newTimeout);
    }

    public void hybridSelect(String zone, int index, String method, String value, String select) {
        execute("hybridSelect", zone, index, method, value, select);
    }

    public void startLoggingDevice(String path) {
        execute("startLoggingDevice", path);
    }

    public String stopLoggingDevice() {
        return text("stopLoggingDevice");
    }

    public String getDeviceProperty(String key) {
        return text("getDeviceProperty", key);
    }

    public void collectSupportData(String zipDestination, String applicationPath, String device, String scenario,
                                   String expectedResult, String actualResult) {
        // The six strings are sent in this order, and each is swapped by the remote file mapping
        // if it equals a mapped local path.
        execute("collectSupportData", zipDestination, applicationPath, device, scenario, expectedResult, actualResult);
    }
}
