/*
 * Single JUnit test that connects a client to localhost port 8889, waits up to 100000 ms for an
 * iOS device and runs the shared timer flow. setUp creates the client used by the test, and
 * tearDown generates the report and then releases the client.
 */
package basictests;

import basictests.devicetester.SeeTestTests;

import com.torlelin.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * iOSMobileTimerTest
 * 
 * */
public class IOSMobileTimerTest {
	private String host = "localhost";
	private int port = 8889;
	private String projectBaseDirectory = "C:\\Users\\jdoe\\workspace\\project10";
	protected Client client0 = null;

	@Before
	public void setUp() {
		client0 = new Client(host, port, true);
		client0.setProjectBaseDirectory(projectBaseDirectory);
		// Sets the reporter
		client0.setReporter("xml", "reports", "IOSMobileTimerTest");
		
	}

	@Test
	public void testIOSMobileTimerTest() {
		// Wait for iOS device
		client0.waitForDevice("@os='ios'", 100000);
		SeeTestTests.iOSMobileTimerTest(client0);
		 
	}

	@After
	public void tearDown() {
		client0.generateReport(false);
		client0.releaseClient();
	}
}
