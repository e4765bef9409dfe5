/*
 * Device scenarios run through a Client that is already bound to a device, each a fixed sequence
 * of install or launch, actions, a read-back through check, then applicationClose and a final
 * verification. check and login are the only shared helpers. check throws IllegalStateException on
 * a mismatch, while a failing Client command throws its own InternalException first, so either way
 * the scenario stops at the first bad step. No state is kept between scenarios; each one closes
 * its app itself.
 */
package basictests.devicetester;

import com.torlelin.client.Client;

/**
 * The scenarios that the basic tests and DeviceTest run on a reserved device. Each one installs or
 * launches what its name says, acts on it and checks the outcome, throwing when it differs.
 */
public class SeeTestTests {
	/**
	 * The Android path names the package and its launch activity, while the iOS constant carries
	 * only the bundle id; both go to install, and launch gets the same target without the prefix.
	 */
	private static final String ERIBANK_ANDROID = "cloud:com.torlelin.ExperiBank/.LoginActivity";
	private static final String ERIBANK_IOS = "cloud:com.torlelin.ExperiBank";

	public static void androidEriBankTestInstrumented(Client client) {
		// Arguments are path, instrument and keepData, so this installs instrumented without
		// keeping earlier data; the NonInstrumented twin passes false for instrument both here and
		// to launch.
		client.install(ERIBANK_ANDROID, true, false);
		client.launch("com.torlelin.ExperiBank/.LoginActivity", true, true);
		login(client, "NATIVE", "xpath=//*[@id='usernameTextField']", "xpath=//*[@id='passwordTextField']");
		client.click("NATIVE", "xpath=//*[@text='Make Payment']", 0, 1);
		client.elementSendText("NATIVE", "xpath=//*[@id='amountTextField']", 0, "10");
		// Reading the text back proves the typed amount reached the field; check("10", "1") would
		// throw "Expected '10' but found '1'".
		check("10", client.elementGetProperty("NATIVE", "xpath=//*[@id='amountTextField']", 0, "text"));
		client.applicationClose("com.torlelin.ExperiBank");
		// Run after applicationClose, this fails through the Client if the payment screen is still
		// shown.
		client.verifyElementNotFound("NATIVE", "xpath=//*[@text='Make Payment']", 0);
	}

	public static void androidEriBankTestNonInstrumented(Client client) {
		client.install(ERIBANK_ANDROID, false, false);
		client.launch("com.torlelin.ExperiBank/.LoginActivity", false, true);
		login(client, "NATIVE", "xpath=//*[@id='usernameTextField']", "xpath=//*[@id='passwordTextField']");
		// waitForElement answers a boolean, so it is turned into "true" or "false" to reuse check;
		// 10000 goes to the server as the timeout unchanged.
		check("true", String.valueOf(client.waitForElement("NATIVE", "xpath=//*[@text='Logout']", 0, 10000)));
		client.click("NATIVE", "xpath=//*[@text='Logout']", 0, 1);
		client.applicationClose("com.torlelin.ExperiBank");
		// The scenario ends by removing the app, and fails unless uninstall reports found as true.
		check("true", String.valueOf(client.uninstall("com.torlelin.ExperiBank")));
	}

	public static void androidSimulateCaptureTest(Client client) {
		client.install("cloud:com.torlelin.CameraApp/.MainActivity", true, false);
		client.launch("com.torlelin.CameraApp/.MainActivity", true, true);
		// The text answered by capture names the picture; the same text is handed to
		// simulateCapture and later searched for in the device log.
		String picture = client.capture("Picture to give the camera");
		client.simulateCapture(picture);
		client.click("NATIVE", "xpath=//*[@id='captureButton']", 0, 1);
		// Passes only if the log holds "simulateCapture(" followed by that text, which ties the
		// log entry to this capture.
		check("true", String.valueOf(client.getDeviceLog().contains("simulateCapture(" + picture)));
		client.applicationClose("com.torlelin.CameraApp");
	}

	public static void iOSEriBankTestInstrumented(Client client) {
		client.install(ERIBANK_IOS, true, false);
		client.launch("com.torlelin.ExperiBank", true, true);
		login(client, "NATIVE", "xpath=//*[@placeholder='Username']", "xpath=//*[@placeholder='Password']");
		client.click("NATIVE", "xpath=//*[@accessibilityLabel='makePaymentButton']", 0, 1);
		client.elementSetProperty("NATIVE", "xpath=//*[@accessibilityLabel='countryPicker']", 0, "value", "Norway");
		check("Norway", client.elementGetProperty("NATIVE", "xpath=//*[@accessibilityLabel='countryPicker']", 0, "value"));
		client.applicationClose("com.torlelin.ExperiBank");
		client.verifyElementNotFound("NATIVE", "xpath=//*[@accessibilityLabel='countryPicker']", 0);
	}

	public static void iOSEriBankTestNonInstrumented(Client client) {
		client.install(ERIBANK_IOS, false, false);
		client.launch("com.torlelin.ExperiBank", false, true);
		login(client, "NATIVE", "xpath=//*[@placeholder='Username']", "xpath=//*[@placeholder='Password']");
		client.verifyElementFound("NATIVE", "xpath=//*[@text='Logout']", 0);
		client.applicationClearData("com.torlelin.ExperiBank");
		// After applicationClearData the user field is expected to read back as empty.
		check("", client.elementGetProperty("NATIVE", "xpath=//*[@placeholder='Username']", 0, "text"));
		client.applicationClose("com.torlelin.ExperiBank");
	}

	public static void iOSMobileTimerTest(Client client) {
		// Unlike the other installs, keepData is true here.
		client.install("cloud:com.apple.mobiletimer", false, true);
		client.launch("com.apple.mobiletimer", false, true);
		client.click("NATIVE", "xpath=//*[@text='Timer']", 0, 1);
		client.elementSendText("NATIVE", "xpath=//*[@accessibilityLabel='minutes']", 0, "3");
		client.click("NATIVE", "xpath=//*[@text='Start']", 0, 1);
		check("3", client.elementGetProperty("NATIVE", "xpath=//*[@accessibilityLabel='minutes']", 0, "text"));
		client.applicationClose("com.apple.mobiletimer");
		client.verifyElementNotFound("NATIVE", "xpath=//*[@text='Start']", 0);
	}

	public static void webWikipediaTest(Client client) {
		client.launch("https://en.wikipedia.org", true, true);
		client.elementSendText("WEB", "xpath=//*[@id='searchInput']", 0, "Mobile testing");
		// The search is submitted by sending the key text after typing; the read-back then checks
		// that the query is still in the box.
		client.sendText("{ENTER}");
		check("Mobile testing", client.elementGetProperty("WEB", "xpath=//*[@id='searchInput']", 0, "text"));
		client.verifyElementFound("WEB", "xpath=//*[@id='firstHeading']", 0);
		client.applicationClose("https://en.wikipedia.org");
		// Closing the page must remove the heading, or the Client throws.
		client.verifyElementNotFound("WEB", "xpath=//*[@id='firstHeading']", 0);
	}

	public static void webAutomationSiteTest(Client client) {
		client.launch("https://the-internet.herokuapp.com/login", true, true);
		login(client, "WEB", "xpath=//*[@id='username']", "xpath=//*[@id='password']");
		client.verifyElementFound("WEB", "css=#flash", 0);
		client.applicationClose("https://the-internet.herokuapp.com/login");
		client.verifyElementNotFound("WEB", "css=#flash", 0);
	}

	/**
	 * Types the user and password, reads the user back and taps Login.
	 */
	private static void login(Client client, String zone, String userField, String passwordField) {
		client.elementSendText(zone, userField, 0, "company");
		client.elementSendText(zone, passwordField, 0, "company");
		// Reading the user field back before tapping Login catches a typing failure here rather
		// than at a later step.
		check("company", client.elementGetProperty(zone, userField, 0, "text"));
		// Login is located by its visible text, the same locator in both the NATIVE and WEB zones.
		client.click(zone, "xpath=//*[@text='Login']", 0, 1);
	}

	private static void check(String expected, String actual) {
		// Comparison is expected.equals(actual), so a null actual fails the check instead of
		// throwing NullPointerException; every caller passes a literal as expected.
		if (!expected.equals(actual)) {
			throw new IllegalStateException("Expected '" + expected + "' but found '" + actual + "'");
		}
	}
}
