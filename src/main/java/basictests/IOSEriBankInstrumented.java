package basictests;

import basictests.devicetester.SeeTestTests;

import com.torlelin.client.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * This class demonstrates the usage of advanced SeeTest Automation using SeeTest client-server
 * based communication approach. </p> In this test we are running iOS tests that specifically
 * work with iOS device.
 **/
public class IOSEriBankInstrumented {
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
		client0.setReporter("xml", "reports", "iOSEriBankInstrumented");
	}

	@Test
	public void testiOSEriBankInstrumented() {
		// Wait for iOS device
		client0.waitForDevice("@os='ios'", 300000);

		// This runs only after an iOS device is reserved, with a wait of up to 300000 ms.
		SeeTestTests.iOSEriBankTestInstrumented(client0);

	}

	@After
	public void tearDown() {
		// The report must be generated before the client is released.
		client0.generateReport(false);
		client0.releaseClient();
	}
}
