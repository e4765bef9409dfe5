package com.torlelin.client;

import java.util.Map;

/**
 * Client of the grid: it reserves a device on one of the grid's execution hosts and hands back an
 * execution client bound to that host and session.
 */
public class GridClient {

    private Client grid;

    public GridClient(String host, int port, boolean secured, String urlPathPrefix) {
        // The grid connection itself carries an empty session id.
        grid = new Client(host, port, secured, "", urlPathPrefix);
    }

    public Client lockDeviceForExecution(String testName, String deviceQuery, int reservationMinutes, int timeout) {
        // The reply must carry host, port, secured, sessionId and urlPathPrefix with these types,
        // or a cast fails.
        Map<String, Object> reply = grid.execute("lockDeviceForExecution", testName, deviceQuery, reservationMinutes, timeout);
        return new ExecutionClient(this, (String) reply.get("host"), (Integer) reply.get("port"),
                (Boolean) reply.get("secured"), (String) reply.get("sessionId"), (String) reply.get("urlPathPrefix"));
    }

    void releaseDeviceFromExecution(ExecutionClient executionClient) {
        // Package-private, so only this package can release a reservation.
        grid.execute("releaseDeviceFromExecution", executionClient.getSessionId());
    }
}
