/*
 * Single JUnit test that connects a client to localhost port 8889, waits up to 300000 ms for an
 * Android device, and runs the shared non-instrumented EriBank flow. setUp must create the client
 * before the test uses it, and tearDown writes the XML report before releasing the client.
 */
package basictests;

import basictests.devicetester.SeeTestTests;

import com.torlelin.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AndroidEriBankNonInstrumented {
	private String host = "localhost";
	private int port = 8889;
	private String projectBaseDirectory = "C:\\Users\\jdoe\\workspace\\project10";
	protected Client client0 = null;

	@Before
	public void setUp() {
		client0 = new Client(host, port, true);
		client0.setProjectBaseDirectory(projectBaseDirectory);
		// Sets the reporter
		client0.setReporter("xml", "reports", "AndroidEriBankNonInstrumented");
	}

	@Test
	public void testAndroidEriBankNonInstrumented() {
		// Wait for Android device
		client0.waitForDevice("@os='android'", 300000);
		SeeTestTests.androidEriBankTestNonInstrumented(client0);
	}

	@After
	public void tearDown() {
		client0.generateReport(false);
		client0.releaseClient();
	}
}
