/*
 * Thin handle for one device reached through a shared client. Apart from the client, only the
 * device name is stored, and every method except getName forwards a single call to the client.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;

@Deprecated
public class MobileDevice {
	private Client client;
	String deviceName;
	
	public MobileDevice(Client client, String deviceName) {
		this.client = client;
		this.deviceName = deviceName;
	}
	public String getLog() {
		return client.getDeviceLog();
	}
	public void clearLog() {
		client.clearDeviceLog();
	}
	public void closeKeyboard() {
		client.closeKeyboard();
	}
	
	public void release() {
		// The three flags are passed to the client exactly as shown.
		client.releaseDevice(deviceName, false, false,true);
	}
	public String getName() {
		return deviceName;
	}
	public boolean reboot(int timeout) {
		return client.reboot(timeout);
	}
	public void sendText(String text) {
		client.sendText(text);
	}
	public String runJavascript(String script) {
		// The script goes through the client's hybrid call with an empty zone string and index 0.
		return client.hybridRunJavascript("", 0, script);
	}
	public void close() {
		client.closeDevice();
	}
	public void openScreen() {
		client.openDevice();
	}
	public void swipe(String direction, int offset, int time) {
		client.swipe(direction, offset, time);
	}
}
