/*
 * Holds the host, port, session ID, URL path prefix and TLS flag that FileTransfer uses to build
 * its URL and its session header. The prefix is normalized once in the constructor, so buildURL
 * can append it directly before "/remoting/".
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;

public class ConnectionInfo 
{
	private String ehmHostOrIp;
	private String sessionId;
	private int ehmPort;
	/**
	 * It has no setter, so the value stays in its normalized form after construction.
	 */
	private String urlPathPrefix;
	private boolean isSecure;
	
	public ConnectionInfo(String ehmHostOrIp, String sessionId, int ehmPort, String urlPrefix, boolean isSecure) 
	{
		super();
		this.ehmHostOrIp = ehmHostOrIp;
		this.sessionId = sessionId;
		this.ehmPort = ehmPort;
		// Example: "api/" is stored as "/api", and null is stored as "".
		this.urlPathPrefix = Utils.fixUrlPathPrefix(urlPrefix);
		this.isSecure = isSecure;
	}
	
	public String getEhmHostOrIp() {
		return ehmHostOrIp;
	}
	
	public void setEhmHostOrIp(String ehmHostOrIp) {
		this.ehmHostOrIp = ehmHostOrIp;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public int getEhmPort() {
		return ehmPort;
	}
	
	public void setEhmPort(int ehmPort) {
		this.ehmPort = ehmPort;
	}
	
	public boolean isSecure() {
		return isSecure;
	}
	
	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}
	
	public String getUrlPathPrefix() {
		return urlPathPrefix;
	}
	
	@Override
	public String toString() 
	{
		// Example output: "host:8080 /api; session-ID: s1". It is used in the service's log lines.
		return ehmHostOrIp + ":" + ehmPort + " " + urlPathPrefix + "; session-ID: " + sessionId;
	}
}
