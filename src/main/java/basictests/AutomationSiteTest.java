package basictests;

import basictests.devicetester.SeeTestTests;

import com.torlelin.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * This class demonstrates the usage of advanced SeeTest Automation using SeeTest client-server
 * based communication approach.
 *
 */
public class AutomationSiteTest {
	private String host = "localhost";
	private int port = 8889;
	private String projectBaseDirectory = "C:\\Users\\jdoe\\workspace\\project10";
	protected Client client0 = null;

	@Before
	public void setUp() {
		// The client connects to the local SeeTest server on port 8889 with this project base
		// directory.
		client0 = new Client(host, port, true);
		client0.setProjectBaseDirectory(projectBaseDirectory);
		// Sets the reporter
		client0.setReporter("xml", "reports", "AutomationSiteTest");
	}

	@Test
	public void testAutomationSiteTest() {
		// Wait for device
		client0.waitForDevice("", 300000);
		// A second wait, with a shorter timeout of 100000 ms, runs after the first one returns.
		client0.waitForDevice("", 100000);
		// This runs once both device waits have returned.
		SeeTestTests.webAutomationSiteTest(client0);

	}
	@After
	public void tearDown() {
		// The report must be generated before the client is released.
		client0.generateReport(false);
		client0.releaseClient();
	}
}
