/*
 * Wraps one application on the device and forwards its actions to the shared client. Uninstall,
 * clear and close target the package name once install or launch has set it, and the raw path
 * before that.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;

import java.io.File;

@Deprecated
public class MobileApplication {
	private Client client;
	private String packageName = null;
	private String launchName = null;
	private String appPath;
	private File appFile = null;
	
	public MobileApplication(String appPath, Client client){
		this.appPath = appPath;
		this.client = client;
		
		if (appPath == null) {
			throw new RuntimeException("appPath cannot be null");
		} 
		// When the path names an existing local file, install sends its absolute path; otherwise
		// the string is passed as given.
		if (new File(appPath).exists()) {
			appFile = new File(appPath);
		}
	}
	public boolean install(boolean instrument) {
		boolean status = client.install(appFile != null ? appFile.getAbsolutePath() : appPath, instrument, false);
		packageName = (String) client.getLastCommandResultMap().get("package");
		if (packageName != null) {
			launchName = packageName;
			// A result such as "com.app/.Main" keeps the whole value for launching and "com.app"
			// as the package name.
			packageName = packageName.split("/")[0];
		} 
		return status;
	}
	public boolean uninstall() {
		return client.uninstall(packageName == null ? appPath : packageName);
	}
	public void clear() {
		client.applicationClearData(packageName == null ? appPath : packageName);
	}
	public boolean close() {
		return client.applicationClose(packageName==null ? appPath : packageName);
	}
	
	public void launch(boolean instrumented, boolean stopIfRunning) {
		// Without an install result, the path itself is split the same way, e.g. "com.app/.Main"
		// gives package "com.app".
		if (launchName == null) {
			packageName = appPath.split("/")[0];
			launchName = appPath;
		}
		client.launch(launchName, instrumented, stopIfRunning);
	}
}
