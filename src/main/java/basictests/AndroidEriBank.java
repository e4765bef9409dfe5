package basictests;

import basictests.devicetester.SeeTestTests;

import com.torlelin.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * This class demonstrates the usage of advanced SeeTest Automation using SeeTest client-server
 * based communication approach. </p> In this test we are running android tests that specifically
 * work with android device.
 **/
public class AndroidEriBank {
	private String host = "localhost";
	private int port = 8889;
	private String projectBaseDirectory = "C:\\Users\\jdoe\\workspace\\project10";
	protected Client client0 = null;

	@Before
	public void setUp() {
		// The client connects to the local SeeTest server on port 8889. Reports are written under
		// the project base directory set next.
		client0 = new Client(host, port, true);
		client0.setProjectBaseDirectory(projectBaseDirectory);
		// Sets the reporter
		client0.setReporter("xml", "reports", "AndroidEriBank");
	}

	@Test
	public void testAndroidEriBank() {
		// Wait for Android device
		client0.waitForDevice("@os='android'", 300000);
		// This runs only after an Android device is reserved. The wait is 300000 ms, or 5 minutes.
		SeeTestTests.androidEriBankTestInstrumented(client0);
	}

	@After
	public void tearDown() {
		// The report is generated before releaseClient, while the client is still connected.
		client0.generateReport(false);
		client0.releaseClient();
	}
}
