package Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

/**
 * Client of the agent on a lab machine: XML-RPC to http://host:port/xmlrpc, extensions enabled so
 * arguments may be null. Every call answers a map; a failure of the transport or of the call
 * becomes an AutomationException of type CLIENT_FOR_MACHINE_FAULT.
 */
public class ClientForMachine {

    /**
     * How long an Ant script may run when the caller gives no timeout.
     */
    private static final int ANT_SCRIPT_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(10);

    /**
     * The host is kept only for the messages of AutomationException.
     */
    private final String host;
    /**
     * Base settings shared by all calls. call clones them, so each call's reply timeout stays its
     * own.
     */
    private final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    private final XmlRpcClient client = new XmlRpcClient();

    public ClientForMachine(String host, int port) {
        this.host = host;
        try {
            config.setServerURL(new URL("http://" + host + ":" + port + "/xmlrpc"));
        } catch (MalformedURLException e) {
            throw new AutomationException(e, "Bad address of the machine: " + host + ":" + port, AutomationException.CLIENT_FOR_MACHINE_FAULT);
        }
        config.setEnabledForExtensions(true);
        client.setConfig(config);
        // The JDK transport ignores the reply timeout of the config, so each connection gets it here.
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            // sendRequest sets this before super opens the connection, so the value it stores
            // reaches newURLConnection.
            private int replyTimeout;

            @Override
            public Object sendRequest(XmlRpcRequest request) throws XmlRpcException {
                // This must run before super.sendRequest, which calls newURLConnection with the
                // stored value.
                replyTimeout = ((XmlRpcHttpRequestConfig) request.getConfig()).getReplyTimeout();
                return super.sendRequest(request);
            }

            @Override
            protected URLConnection newURLConnection(URL url) throws IOException {
                URLConnection connection = super.newURLConnection(url);
                // A read timeout of 0 means no limit, so a call with timeout 0 waits for ever.
                connection.setReadTimeout(replyTimeout);
                return connection;
            }
        });
    }

    /**
     * Passes no reply timeout, so the call waits as long as the agent takes.
     */
    public Map<String, Object> execute(String method, Object... args) {
        return call(0, method, args);
    }

    /**
     * Calls the agent and waits at most timeout ms for its answer (0 waits for ever).
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(int timeout, String method, Object... args) {
        // Each call gets its own copy, so concurrent calls with different timeouts don't overwrite
        // each other's reply timeout.
        XmlRpcClientConfigImpl callConfig = config.cloneMe();
        callConfig.setReplyTimeout(timeout);
        try {
            // The cast is unchecked. A reply that is not a map fails with ClassCastException, not
            // with AutomationException.
            return (Map<String, Object>) client.execute(callConfig, method, args);
        } catch (XmlRpcException e) {
            throw new AutomationException(e, "Machine " + host + " failed to run " + method + ": " + e.getMessage(), AutomationException.CLIENT_FOR_MACHINE_FAULT);
        }
    }

    public int getNewBuildId() {
        // The reply must hold an Integer under id. A missing id throws NullPointerException on
        // unboxing.
        return (Integer) execute("getNewBuildId").get("id");
    }

    public void executeAntScript(int buildId, String script, Map<String, Object> props, boolean printOutput) {
        // Uses ANT_SCRIPT_TIMEOUT: 10 × 60 × 1000 = 600000 ms.
        executeAntScript(buildId, script, props, printOutput, ANT_SCRIPT_TIMEOUT);
    }

    /**
     * The agent runs the Ant script text with the properties and answers its log; a failed build
     * comes back as an AutomationException holding that log.
     */
    public void executeAntScript(int buildId, String script, Map<String, Object> props, boolean printOutput, int timeout) {
        Map<String, Object> reply = call(timeout, "executeAntScript", buildId, script, props);
        // The log in text is printed only when asked for, and dropped otherwise.
        if (printOutput) {
            System.out.println(reply.get("text"));
        }
    }

    /**
     * Fetches the remote file into the local folder under its own name.
     */
    public void executeGetFile(String remotePath, String localFolder) {
        // Takes what follows the last '/' or '\'. For example, C:\logs\a.txt gives a.txt. A path
        // with neither separator is used whole (-1 + 1 = 0).
        String name = remotePath.substring(Math.max(remotePath.lastIndexOf('/'), remotePath.lastIndexOf('\\')) + 1);
        // A timeout of 0 waits for ever.
        executeGetRemoteFile(remotePath, new File(localFolder, name).getPath(), 0);
    }

    public void executeGetRemoteFile(String remotePath, String localFile, int timeout) {
        Map<String, Object> reply = call(timeout, "readFile", remotePath);
        // Only the string "true" counts as success. A missing status or a Boolean true fails here.
        if (!"true".equals(reply.get("status"))) {
            throw new AutomationException(null, "Failed to get " + remotePath + " from " + host + ": " + reply.get("message"), AutomationException.CLIENT_FOR_MACHINE_FAULT);
        }
        try {
            // The content arrives as Base64 text under res. FileUtils creates missing parent
            // folders and replaces an existing file.
            FileUtils.writeByteArrayToFile(new File(localFile), DatatypeConverter.parseBase64Binary((String) reply.get("res")));
        } catch (IOException e) {
            throw new AutomationException(e, "Failed to save " + localFile, AutomationException.CLIENT_FOR_MACHINE_FAULT);
        }
    }

    public String runCommandLine(String dir, String command) {
        // These calls have no reply timeout.
        return (String) execute("runCommandLine", dir, command).get("text");
    }

    public String runCommandLineAsync(String dir, String command) {
        return (String) execute("runCommandLineAsync", dir, command).get("text");
    }

    public String runPowerShellSingle(String command) {
        return (String) execute("runPowerShellSingle", command).get("text");
    }

    public String runPowerShellSession(int timeout, String dir, String... commands) {
        // timeout bounds the wait for the reply and is also sent to the agent as its first
        // argument. The commands go as one array.
        return (String) call(timeout, "runPowerShellSession", timeout, dir, commands).get("text");
    }

    public Map<String, Object> executeDeleteAppiumReports() {
        return execute("deleteAppiumReports");
    }

    public Map<String, Object> executeRunRDB_ProcessMAC(String udid, String dir) {
        return execute("runRDB_ProcessMAC", udid, dir);
    }

    public Map<String, Object> executeRunRDB_CommandMac(String command, String dir) {
        return execute("runRDB_CommandMac", command, dir);
    }

    public Map<String, Object> executeStartAppiumServerMac(String hostIp) {
        return execute("startAppiumServerMac", hostIp);
    }

    public Map<String, Object> executeDestroyRDB_ProcessMAC() {
        return execute("destroyRDB_ProcessMAC");
    }
}
