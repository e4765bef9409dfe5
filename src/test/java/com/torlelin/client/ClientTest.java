/*
 * Checks how Client reports failures: a query that no device matches raises an InternalException
 * whose message holds OPERATION_FAILURE and the query text, and a port with no listener raises one
 * that wraps the XmlRpcException and names INTERNAL_ERROR.
 */
package com.torlelin.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

import stubs.AutomationServer;

public class ClientTest {

    @Test
    public void deviceQueryThatNoDeviceMatchesFailsWithTheServersMessage() throws Exception {
        // Port 0 lets the server take any free port.
        AutomationServer server = AutomationServer.start(0);
        try {
            Client client = new Client("localhost", server.getPort(), true);
            client.waitForDevice("@os='symbian'", 1000);
            fail("no device is a symbian one");
        } catch (InternalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(InternalException.OPERATION_FAILURE));
            assertTrue(e.getMessage(), e.getMessage().contains("symbian"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverThatIsNotRunningFailsWithTheTransportError() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port that was free a moment ago and
        // has no listener now.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            new Client("localhost", port, true).getDevicesInformation();
            fail("nothing listens on port " + port);
        } catch (InternalException e) {
            assertTrue(e.getCause() instanceof XmlRpcException);
            assertTrue(e.getMessage(), e.getMessage().contains(InternalException.INTERNAL_ERROR));
        }
    }
}
