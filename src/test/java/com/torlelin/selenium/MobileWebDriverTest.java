/*
 * Drives MobileWebDriver against an AutomationServer started in a temporary folder, after
 * reserving the android device by query before each test. One test installs and launches an
 * application, finds, types into and measures its elements, and then closes and uninstalls it.
 * Another fills a web page field and picks a select option by visible text. The last checks that
 * unsupported calls throw InternalException.
 */
package com.torlelin.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.client.InternalException;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;

import stubs.AutomationServer;

public class MobileWebDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AutomationServer server;
	private MobileWebDriver driver;

	@Before
	public void startDriver() throws Exception {
		server = AutomationServer.start(0, tmp.getRoot(), "android:android,ios:ios");
		// Reports go to a fresh folder inside the temporary root, so runs do not share output.
		driver = new MobileWebDriver("localhost", server.getPort(), null, "xml", tmp.newFolder("reports").getPath(), "Selenium");
		driver.webForDevice("@os='android'", 5000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void drivesAnApplicationThroughTheClient() {
		// The cloud: path needs no file on disk; the server accepts it because the android device
		// in the list is not marked local.
		MobileApplication app = driver.application("cloud:com.torlelin.ExperiBank/.LoginActivity");
		assertTrue(app.install(false));
		app.launch(false, true);
		driver.manage().timeouts().implicitlyWait(5, TimeUnit.SECONDS);

		driver.findElement(By.id("usernameTextField")).sendKeys("company");
		// The field is found again through an XPath, and it must still show the text typed through
		// By.id.
		WebElement sameField = driver.findElement(By.xpath("//*[@id='usernameTextField' and @hidden='false']"));
		assertEquals("company", sameField.getText());
		assertEquals("usernameTextField", sameField.getAttribute("id"));
		assertEquals(1, driver.findElements(By.id("usernameTextField")).size());
		driver.findElement(By.linkText("Login")).click();
		WebElement object = driver.findElement(new ByObject("NATIVE", "loginButton"));
		object.sendKeys("x");
		assertEquals("x", object.getText());
		// 10 and 300 are the server's x and width for every element: its boxes are always
		// 10,y,300,40.
		assertEquals(10, sameField.getLocation().getX());
		assertEquals(300, sameField.getSize().getWidth());
		assertTrue(driver.getScreenshotAs(OutputType.FILE).isFile());
		assertFalse(driver.device().getLog().isEmpty());

		assertTrue(app.close());
		// Once the application is closed nothing is launched, so the same search finds no element.
		assertEquals(0, driver.findElements(By.id("usernameTextField")).size());
		assertTrue(app.uninstall());
	}

	@Test
	public void selectsInAWebPageByCssAndVisibleText() {
		// The server opens any http or https address as a page without installing anything.
		driver.get("https://shop.example/checkout");
		WebElement card = driver.findElement(By.cssSelector("input#card"));
		card.sendKeys("4111");
		assertEquals("4111", card.getText());
		WebElement country = driver.findElement(By.xpath("//select[@id='country']"));
		new MobileSelect(country).selectByVisibleText("Israel");
		assertEquals("Israel", country.getText());
	}

	@Test
	public void unsupportedCallsAreRefused() {
		try {
			driver.getTitle();
			fail("titles are not supported");
		} catch (InternalException e) {
			assertTrue(e.getMessage().contains("USER_INPUT_ERROR"));
		}
		try {
			driver.manage().getCookies();
			fail("cookies are not supported");
		} catch (InternalException e) {
			assertTrue(e.getMessage().contains("method is not supported"));
		}
	}
}
