/*
 * Runs a random subset of five shared test flows on one device matched by a query, then hands the
 * device and client back. The constructor flips one random flag per flow. run waits for the
 * device, starts device logging, sets a reporter and opens the device, then repeatedly runs the
 * enabled flow with the highest random priority. A failing flow is recorded as support data and
 * the loop goes on. Afterwards it closes the device, writes and opens the report, and releases
 * device and client, also from the outer catch.
 */
package basictests.devicetester;

import com.torlelin.client.Client;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import launcher.LogHandeler;

import utils.MyIP;
import utils.OpenHTML;

/**
 * Runnable that runs a randomly chosen set of tests on a single device
 */
public class DeviceTest implements Runnable {
	private static final int COOLDOWN_MAX_MINUTES = 20;

	private Client client;

	private String deviceName;

	/**
	 * Seeded once in the constructor; it draws both the five flags and the priorities used in run.
	 */
	private Random random;

	private boolean instrumentedEriBankTestFlag;

	private boolean nonInstrumentedEriBankTestFlag;

	private boolean specialTestFlag;

	private boolean wikipediaTestFlag;

	private boolean automationSiteTest;

	/**
	 * Set in run from the device OS; it picks the iOS or the Android variant of flows 1 to 3.
	 */
	private boolean isIOS;

	private String query;

	/**
	 * Reporter folder returned by setReporter; support-data zips are written inside it.
	 */
	private String setReporter;

	public DeviceTest(Client client, String query) {
		super();
		setClient(client);
		this.query = query;
		// Each flag has an even chance, so any mix from none to all five flows can be chosen.
		random = new Random(System.currentTimeMillis());
		instrumentedEriBankTestFlag = random.nextBoolean();
		nonInstrumentedEriBankTestFlag = random.nextBoolean();
		specialTestFlag = random.nextBoolean();
		wikipediaTestFlag = random.nextBoolean();
		automationSiteTest = random.nextBoolean();
	}

	@Override
	public void run() {
		boolean testPass = true;
		try {
			Map<String, String> propertiesForReporter = new HashMap<String, String>();
			String sessionID = getClient().getSessionID();

			propertiesForReporter.put("session.ID", sessionID);
			
			long waitForDeviceT0 = System.currentTimeMillis();
			// Blocks up to ten minutes (10 * 60 * 1000 ms) and returns the matched device name.
			setDeviceName(getClient().waitForDevice(query, 10 * 60 * 1000));
			long waitForDeviceT1 = System.currentTimeMillis();
			long waitForDeviceTime = waitForDeviceT1 - waitForDeviceT0;
			
			// Keeps only word characters, dots and hyphens, so "Galaxy S8 (SM-G950F)" becomes
			// "GalaxyS8SM-G950F" for use in a file name.
			String cleanDeviceName = getDeviceName().replaceAll("[^\\w.-]","");
			String deviceLogPath = System.getenv("temp") + "\\deviceLog"
					+ cleanDeviceName + ".log";
			// Logging failures are printed and ignored so the tests still run.
			try {
				getClient().startLoggingDevice(deviceLogPath);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			propertiesForReporter.put("device.name", getDeviceName());
			String deviceOS = getClient().getDeviceProperty("device.os");
			propertiesForReporter.put("device.os", deviceOS);
			String deviceSn = getClient().getDeviceProperty("device.sn");
			propertiesForReporter.put("device.serialNumber", deviceSn);
			propertiesForReporter.put("deviceQuery", query);
			propertiesForReporter.put("instrumentedEriBankTestFlag",
					instrumentedEriBankTestFlag + "");
			propertiesForReporter.put("nonInstrumentedEriBankTestFlag",
					nonInstrumentedEriBankTestFlag + "");
			propertiesForReporter.put("specialTestFlag", specialTestFlag + "");
			propertiesForReporter.put("wikipediaTestFlag", wikipediaTestFlag + "");
			propertiesForReporter.put("automationSiteTest", automationSiteTest + "");
			// Milliseconds within the current second, a value from 0 to 999.
			Long longTime = new Long(System.currentTimeMillis() % 1000);
			propertiesForReporter.put("spliter.long", longTime.toString());
			propertiesForReporter.put("testType", "SeeTest");
			propertiesForReporter.put("ip", MyIP.getMyIP());
			propertiesForReporter.put("waitForDevice.time.millis", waitForDeviceTime + "");

			isIOS = deviceOS.equals("IOS_APP");

			/********* Set reporter for the device **************/
			setReporter = getClient().setReporter("xml", "reports",
					"Long Run Test " + getDeviceName());

			/******* Open the device ****************************/
			getClient().openDevice();

			/******* Choose priority *********/
			
			int[] testsPriority = new int[5];
			// Disabled flows get 0, which the selection loop below never picks.
			testsPriority[0] = wikipediaTestFlag ? randomInt() : 0;
			testsPriority[1] = instrumentedEriBankTestFlag ? randomInt() : 0;
			testsPriority[2] = nonInstrumentedEriBankTestFlag ? randomInt() : 0;
			testsPriority[3] = specialTestFlag ? randomInt() : 0;
			testsPriority[4] = automationSiteTest ? randomInt() : 0;
			
			// Run the enabled tests in descending priority order until none remain
			boolean testsFlag = true;
			while(testsFlag) {
				
				int maxVal = 0;
				int maxInd = -1;
				
				// Strict > means ties go to the lower index; for {0, 7, 0, 42, 0} index 3 runs
				// first, then index 1, then maxInd stays -1.
				for (int i=0; i < testsPriority.length; i++) {
					if (testsPriority[i] > maxVal) {
						maxVal = testsPriority[i];
						maxInd = i;
					}
				}
				try{
					switch (maxInd) {
					case 0:
						// Each case zeroes its slot before running, so a flow that throws is not
						// picked again and the loop still ends.
						testsPriority[0] = 0;
						SeeTestTests.webWikipediaTest(client);
						break;
					case 1:
						testsPriority[1] = 0;
						if (isIOS) {
							SeeTestTests.iOSEriBankTestInstrumented(client);
						} else {
							SeeTestTests.androidEriBankTestInstrumented(client);
						}
						break;
						
					case 2:
						testsPriority[2] = 0;
						if (isIOS) {
							SeeTestTests.iOSEriBankTestNonInstrumented(client);
						} else {
							SeeTestTests.androidEriBankTestNonInstrumented(client);
						}
						break;
						
					case 3:
						testsPriority[3] = 0;
						if (isIOS) {
							SeeTestTests.iOSMobileTimerTest(client);
						} else {
							SeeTestTests.androidSimulateCaptureTest(client);
						}
						break;
						
					case 4:
						testsPriority[4] = 0;
						SeeTestTests.webAutomationSiteTest(client);
						break;
						
					// Reached only when every priority is 0 and maxInd is still -1.
					default:
						
							testsFlag = false;
						
						
					}
				}catch(Exception e){
					String message = e.getMessage();
					// Guards against a null message so the string concatenation below does not
					// print "null".
					if(message == null) {message = "";} 
					
					Date date = new Date();
	
					String dateString = date.toString();
					// Colons and spaces are removed from the date text so it can serve as a zip
					// file name.
					dateString = dateString.replaceAll(":", "");
					dateString = dateString.replaceAll(" ", "");
					String supportDataPath = setReporter + "\\" + dateString + ".zip";
					client.collectSupportData(supportDataPath, "", getDeviceName(), "Test Index " + maxInd , "Should Pass", "Exception " + message);
					System.out.println("Support Data Path : " + supportDataPath);
					e.printStackTrace();
					testPass = false;
					
				}
				
			}
			
			/******* Close the device ***************************/
			getClient().closeDevice();
			try {
				// As with starting, a failure here is only printed so the report is still
				// produced.
				getClient().stopLoggingDevice();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String generateReport = getClient().generateReport(false);
			// generateReport returns the report folder; its index.html is opened for viewing.
			String reportIndexPath = generateReport + "\\index.html";
			OpenHTML.openHTML(reportIndexPath);

			
			try {
				LogHandeler.findLatestLogFile(System.getenv("appdata")
						+ "\\seetest");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				getClient().releaseDevice(getDeviceName(), true, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			getClient().releaseClient();

		} catch (Exception e) {
			e.printStackTrace();
			testPass = false;
			// A failed step still hands the device and the session back.
			try {
				// deviceName stays null if the failure came before waitForDevice returned, and
				// then there is no device to release.
				if (getDeviceName() != null) {
					getClient().releaseDevice(getDeviceName(), true, false, true);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				getClient().releaseClient();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private int randomInt() {
		// Adds one so that a zero draw still ranks above the 0 given to disabled flows.
		return Math.abs(random.nextInt()) + 1;
	}

	public Client getClient() {
		return client;
	}

	private void setClient(Client client) {
		this.client = client;
	}


	public String getDeviceName() {
		return deviceName;
	}

	private void setDeviceName(String device) {
		this.deviceName = device;
	}
}
