/*
 * Adapts the WebDriver interface onto the client inherited from MobileWebDriverCommon, which holds
 * the xpath buffer and identification mode that element searches read. Navigating with get
 * launches the target and switches the mode: a string containing an http or https scheme selects
 * WEB, anything else NATIVE. Each top-level find clears the xpath buffer before handing the
 * locator to the By, so a search from the driver never inherits an earlier path. Window and frame
 * switching have no effect, and the title and window-handle queries throw.
 */
package com.torlelin.selenium;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

@Deprecated
public class MobileWebDriver extends MobileWebDriverCommon implements WebDriver, TakesScreenshot {
	/**
	 * The constant names double as zone names: their name() strings are passed to the client as
	 * the zone for path queries and page text.
	 */
	public enum IdentificationMode {NATIVE, WEB};
	
	protected String deviceName = null; 
	
	public MobileWebDriver(Client client) {
		super(client);
	}
	
	/**
	 * Reporting is configured only when at least one report argument is non-null; missing ones
	 * fall back to "xml", "reports" and the default test name string.
	 */
	public MobileWebDriver(String host, int port, String projectBaseDirectory, String reportFormat, String reportDirectory, String testName) {
		super(host, port);
		if (projectBaseDirectory != null) {
			client.setProjectBaseDirectory(projectBaseDirectory);
		}
		if (reportFormat != null || reportDirectory != null || testName != null) {
			client.setReporter(reportFormat != null ? reportFormat:"xml", reportDirectory != null ? reportDirectory : "reports", testName != null ? testName : "Untilted");
		}
	}
	public MobileWebDriver(String host, int port) {
		this(host, port, null, null, null, null);
	}

	/**
	 * Set only by get, so it is null until the first navigation.
	 */
	private String currentUrl = null;
	
	/**
	 * Stores the name so that device() can later return a handle for the same device.
	 */
	public MobileDevice setDevice(String deviceName) {
		client.setDevice(deviceName);
		this.deviceName = deviceName;
		return new MobileDevice(client, deviceName);
	}
	
	/**
	 * Closing produces the report rather than ending a session; quit does nothing.
	 */
	@Override
	public void close() {
		client.generateReport();
	}

	@Override
	public void get(String url) {
		client.launch(url, true, true);
		if (!url.contains("http://") && !url.contains("https://")) {
			identificationMode = IdentificationMode.NATIVE;
		} else {
			identificationMode = IdentificationMode.WEB;
		}
		currentUrl = url;
	}
	
	public void useNativeIdentification() {
		identificationMode = IdentificationMode.NATIVE;
	}
	
	public void useWebIdentification() {
		identificationMode = IdentificationMode.WEB;
	}

	@Override
	public String getCurrentUrl() {
		return currentUrl;
	}

	@Override
	public String getTitle() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}

	@Override
	public List<WebElement> findElements(By by) {
		// findElementByXPath appends to this buffer, so starting fresh leaves a path that holds
		// only this query.
		xpath = new StringBuffer();
		return by.findElements(this);
	}

	@Override
	public MobileWebElement findElement(By by) {
		xpath = new StringBuffer();
		return (MobileWebElement)by.findElement(this);
	}

	@Override
	public String getPageSource() {
		// The page source is the client's text for the whole zone of the current mode, NATIVE or
		// WEB.
		return client.getText(identificationMode.name());
	}

	@Override
	public void quit() {
	}

	@Override
	public Set<String> getWindowHandles() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}

	@Override
	public String getWindowHandle() {
		throw new InternalException(null, "method is not supported", "USER_INPUT_ERROR");
	}

	@Override
	public TargetLocator switchTo() {
		// Every window and frame target returns this same driver, so switching changes nothing;
		// alert and activeElement return null.
		return new TargetLocator() {
			@Override
			public WebDriver window(String nameOrHandle) {
				return MobileWebDriver.this;
			}
			@Override
			public WebDriver frame(WebElement frameElement) {
				return MobileWebDriver.this;
			}
			@Override
			public WebDriver frame(String nameOrId) {
				return MobileWebDriver.this;
			}
			@Override
			public WebDriver frame(int index) {
				return MobileWebDriver.this;
			}
			@Override
			public WebDriver defaultContent() {
				return MobileWebDriver.this;
			}
			@Override
			public Alert alert() {
				return null;
			}
			@Override
			public WebElement activeElement() {
				return null;
			}
			@Override
			public WebDriver parentFrame() {
				return MobileWebDriver.this;
			}
		};
	}

	@Override
	public Navigation navigate() {
		return null;
	}

	@Override
	public Options manage() {
		return new MobileOptions(client);
	}
	
	public MobileDevice webForDevice(String deviceName, int timeout) {
		// The name the client returns is used for the handle but is not stored in the field, so
		// device() keeps the name given to setDevice.
		deviceName = client.waitForDevice(deviceName, timeout);
		return new MobileDevice(client, deviceName);
	}
	
	public MobileDevice device() {
		return new MobileDevice(client, deviceName);
	}
	
	public MobileApplication application(String appPath) {
		return new MobileApplication(appPath, client);
	}
	
	
	
	public void generateReport() {
		client.generateReport();
	}
	
	public void generateReport(boolean releaseClient) {
		client.generateReport(releaseClient);
	}
	public void releaseClient() {
		client.releaseClient();
	}
	
	
	public void startVideoRecord() {
		client.startVideoRecord();
	}
	public void stopVideoRecord() {
		client.stopVideoRecord();
	}
	
	public String getDeviceInformation() {
		return client.getDevicesInformation();
	}

	@Override
	public <X> X getScreenshotAs(OutputType<X> target) throws WebDriverException {
		// Only FILE output is produced, from the "outFile" path in the capture's result map; other
		// output types return null.
		if (target == OutputType.FILE) {
			this.client.capture("Get Screenshot");
			return (X)new File((String) client.getLastCommandResultMap().get("outFile"));
		}
		return null;
	}
}
