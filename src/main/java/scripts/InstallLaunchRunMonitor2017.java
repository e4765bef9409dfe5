/*
 * Installs the last successful master build of SeeTest, makes sure its first launch has happened,
 * starts it against the cloud, then runs device tests for about a minute while a ProcessMonitor
 * thread watches the studio process. Each stage catches and prints its own exceptions, so later
 * stages still run. The test stage repeatedly starts one DeviceTest thread per device slot, each
 * with its own Client, waits for all of them, and stops once a full round ends past the one-minute
 * mark. A FinishFlag file in C:\myjars is created at the end even when the test stage fails.
 */
package scripts;

import basictests.devicetester.DeviceTest;

import com.torlelin.client.Client;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import launcher.LogHandeler;
import launcher.STAProccess;
import launcher.STproperties;

import monitors.ProcessMonitor;

import utils.Download;
import utils.MyIP;
import utils.RunCmd;
import utils.SeeTestLaunchException;

public class InstallLaunchRunMonitor2017 {

	
	private final static int DEVICES_PER_USER =2;
	private final static String SHAERD_FOLDER = "C:\\myjars\\";
	private final static String APP_NAME = "cloud:com.torlelin.ExperiBank/.LoginActivity";
	private static String host = "localhost";
	private static int port = 8889;
	private static String projectBaseDirectory = "C:\\Users\\tester\\workspace\\project38";
	protected static Client client = null;
	private static STAProccess process;
	private static long t0 ;
	private static long t1;
	public static void main(String[] args) throws IOException, InterruptedException {
		
		

        System.setProperty("manager.url","http://203.0.113.135:8052");
		// Unlike the other scripts, args[0] has no default here; starting without arguments throws
		// ArrayIndexOutOfBoundsException before any install step.
		String cloudUser = "user"+args[0];
		System.setProperty("manager.user", cloudUser);
		System.setProperty("manager.password","<MANAGER_PASSWORD>");
		Map<String , String > propertiesForReporter = new HashMap<String, String>();
		String monitorFileName = null;
		boolean installFlag = true;
		boolean successfullRun = true;
		try {
			//Installing the build
			
			if(installFlag){
				System.out.println("Downloading Latest master version");
				// The build server base comes from the master.build.address system property, with
				// a fixed fallback, and the path asks for the artifact of the last successful
				// build.
				String url =System.getProperty("master.build.address", "http://203.0.113.213:8090")+"/guestAuth/repository/download/bt2/.lastSuccessful/SeeTest_windows_11_4_%7Bbuild.number%7D.exe";
				String file = System.getenv("Temp")+"\\SeeTest_windows.exe";
				Download.downolad(url, file);
				STAProccess.closeSeeTest();
				System.out.println("Installing SeeTest");
				RunCmd.runCMD("Install "+file, file+" -q");
				File instalationFile = new File(file);
				System.out.println("Deleting Instalation File");
				instalationFile.delete();
			}	
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		try {

			// SeeTest and the cloud agent are both stopped before the first-launch check, so that
			// stage starts with no instance running.
			STAProccess.closeSeeTest();
			STAProccess.stopCloudAgent();
			
			File seeTestAtAppData = new File(System.getenv("Appdata")+"\\seetest");
			// Only the presence of the seetest folder under APPDATA decides whether the first
			// launch is skipped.
			if(seeTestAtAppData.exists() && seeTestAtAppData.isDirectory()){
				System.out.println("***********First Launch has already been done************");
			}
			else{
				
				System.out.println("***********First Launch************");
				STAProccess process0 = new STAProccess(true);
				try {
					process0.waitForLaunch();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SeeTestLaunchException e) {
					e.printStackTrace();	
				}
				try {
					// Exiting through a Client ends the first-launch instance; on failure SeeTest
					// is closed and the process destroyed before waitFor blocks on it.
					Client client = new Client(host,port,true);
					client.exit();
				} catch (Exception e) {
					e.printStackTrace();
					STAProccess.closeSeeTest();
					try {	
						process0.destroy();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				process0.waitFor();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Launch Seetest	
		
		try {
			System.out.println("***********Launch************");
			STproperties.setCloudIP("qacloud.example");
			STproperties.setCloudPort(443);
			STproperties.setCloudUser(cloudUser);
			propertiesForReporter.put("cloudUser", cloudUser);
			Long longTime = new Long(System.currentTimeMillis()%1000);
			propertiesForReporter.put("spliter.long",longTime.toString());
			propertiesForReporter.put("testType", "SeeTest Main");
			propertiesForReporter.put("ip", MyIP.getMyIP());
			propertiesForReporter.put("devicesPerUser", ""+DEVICES_PER_USER);
			STproperties.setDeviceNumber(DEVICES_PER_USER);
			// The cloud IP, port, user and device count are all set before readySeeTest and the
			// process start.
			STproperties.readySeeTest();
			process = new STAProccess(false);
			process.waitForLaunch();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		
		
		//Run the test
		
		
		try {
			int i=0;
			String processName = "studio";
			// The monitor runs on its own thread for the whole test stage with the shared folder
			// as its path; it is later stopped with setOff and joined.
			ProcessMonitor processMonitor = new ProcessMonitor(processName);
			processMonitor.setPath(SHAERD_FOLDER);
			Thread threadProcess = new Thread(processMonitor);
			threadProcess.start();
			String deviceQueryString = "";
			// The arrays are reused each round, but every round creates fresh DeviceTest objects,
			// clients and threads.
			DeviceTest[] deviceTests = new DeviceTest[DEVICES_PER_USER];
			Thread[] threads = new Thread[DEVICES_PER_USER];
			
			//Setting this to run only for 1 minute	
			long t0=System.currentTimeMillis();
			// One minute in milliseconds, 60000; the loop checks it only after a round, so the
			// real run length is rounded up to whole rounds.
			long longRunTime = 1000*60;
					
			propertiesForReporter.put("long.run.time",""+longRunTime);
			boolean continueTestFlag = true;
			while(continueTestFlag){
				for( i=0 ; i<deviceTests.length;i++){
					// The query is picked by i mod 3: 0 gives remote iOS, 1 remote Android, 2 an
					// empty query; with DEVICES_PER_USER at 2 only the first two are used.
					switch (i%3) {
					case 0:deviceQueryString = "@os='ios' and @remote='true'";break;
					case 1:deviceQueryString = "@os='android' and @remote='true'";break;
					case 2:deviceQueryString = "";
					default:break;
					}
		
					deviceTests[i]  = new DeviceTest(new Client(host, port, true), deviceQueryString);
					threads[i] = new Thread(deviceTests[i]);
					// The name strips the query down to the OS: "@os='ios' and @remote='true'"
					// loses the remote clause, then "@os=", then the quotes, giving a name like
					// "Thread ios  0".
					threads[i].setName("Thread " + deviceQueryString.replaceAll("and @remote='true'", "").replaceAll("@os=","").replaceAll("'","") + " " + i);
					threads[i].start();
				}
				
				
				// All threads of a round are joined before the clock is read, so no round is cut
				// off; with 45-second rounds, 45000 is under 60000 and a second round runs, then
				// 90000 ends the loop.
				for( i=0 ; i<deviceTests.length;i++){
					threads[i].join();
				}
				
				long t9 = System.currentTimeMillis();
				long timePassed = t9-t0;
				System.out.println("Time Passed :" + timePassed);
				continueTestFlag=timePassed<longRunTime;
			}
			// The monitor's file name is read before it is switched off and its thread joined.
			monitorFileName = processMonitor.getFileName();
			processMonitor.setOff();			
			threadProcess.join();
			// If the launch stage failed before process was assigned, this throws
			// NullPointerException, which the catch below records as an unsuccessful run.
			process.destroy();
			
			// Log files are collected from the seetest folder under APPDATA into a SortedSet.
			SortedSet<File> allLogFiles = LogHandeler.findAllLogFiles(System.getenv("appdata")+"\\seetest");

			for (File file : allLogFiles) {
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the test stage, including an interrupted join, marks the run as
			// unsuccessful and skips the stop steps after the failing line.
			successfullRun= false;
		}
		
		finally{
			// The finally block writes FinishFlag after the test stage whether it succeeded or
			// not; an IOException from createNewFile escapes main.
			String flagFilePath="C:\\myjars\\FinishFlag";
			File flagFile = new File(flagFilePath);
			flagFile.createNewFile();
		}
	}

}
