package examples;

import com.torlelin.selenium.MobileApplication;
import com.torlelin.selenium.MobileWebDriver;
import com.torlelin.selenium.MobileWebElement;

import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;

/**
 * The Selenium-style adapter in short: reserve a device, install and launch an application, type
 * into a field and read it back, then write the report. Arguments: [host] [port].
 */
public class SeleniumExample {
	public static void main(String[] args) {
		// Unlike GridExample, the host is the first argument here.
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8889;
		MobileWebDriver driver = new MobileWebDriver(host, port, null, "xml", "reports", "SeleniumExample");
		System.out.println("Device: " + driver.webForDevice("@os='android'", 60000).getName());
		// Set before any findElement, so the lookups below wait up to ten seconds under Selenium's
		// implicit-wait rules.
		driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
		MobileApplication app = driver.application("cloud:com.torlelin.ExperiBank/.LoginActivity");
		app.install(false);
		app.launch(false, true);
		MobileWebElement user = driver.findElement(By.id("usernameTextField"));
		user.sendKeys("company");
		System.out.println("Typed: " + user.getText());
		driver.findElement(By.linkText("Login")).click();
		System.out.println("Report: " + driver.client.generateReport(false));
		// Release comes last, after the report has been generated through the same client.
		driver.releaseClient();
	}
}
