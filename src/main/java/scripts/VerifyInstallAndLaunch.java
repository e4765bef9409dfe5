/*
 * Brings a Windows machine to a running, cloud-configured SeeTest of the requested version. Before
 * installing, it reads the version property from log4j.properties in the seetest folder under
 * APPDATA and skips download and install when it equals the requested version. The remaining
 * stages stop SeeTest and the cloud agent, do a one-time first launch when that folder is missing,
 * write the cloud settings through STproperties and start the main STAProccess, each stage
 * printing its own exceptions so the next still runs. A LaunchFlag file in C:\myjars is created
 * last.
 */
package scripts;

import com.torlelin.client.Client;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import launcher.STAProccess;
import launcher.STproperties;

import utils.Download;
import utils.MyIP;
import utils.RunCmd;
import utils.SeeTestLaunchException;
import utils.TCAddress;

public class VerifyInstallAndLaunch {

	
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
		
		// Both arguments are optional: the user index defaults to "0" and the version to "11.4",
		// so args {"2","11.3"} gives cloudUser user2 and asks for 11.3.
		String userIndex = (args.length>0)? args[0]:"0";
		String stVersion = (args.length>1)? args[1]:"11.4";
		String cloudUser = "user"+userIndex;
		System.setProperty("manager.url","http://203.0.113.135:8052");
		System.setProperty("manager.user", cloudUser);
		System.setProperty("manager.password","<MANAGER_PASSWORD>");
		Map<String , String > propertiesForReporter = new HashMap<String, String>();
		String monitorFileName = null;
		boolean installFlag = true;
		boolean successfullRun = true;
		// The version check sits outside any try, so an I/O error reading log4j.properties ends
		// main before anything is installed.
		File seeTestAtAppData = new File(System.getenv("Appdata")+"\\seetest");
		if(seeTestAtAppData.exists() && seeTestAtAppData.isDirectory()){
			File seeTestInstal4JFile = new File(System.getenv("Appdata")+"\\seetest\\log4j.properties");
			if(seeTestInstal4JFile.exists()){
				FileReader reader = new FileReader(seeTestInstal4JFile.getAbsolutePath());
				Properties installProperties = new Properties();
				installProperties.load(reader);
				// A missing version property yields null, which never equals stVersion, so the
				// install goes ahead; with version=11.3 in the file and 11.3 requested,
				// installFlag becomes false.
				String installedVersion = installProperties.getProperty("version");
				if(stVersion.equals(installedVersion)){
					installFlag=false;
					System.out.println("SeeTest Version "+stVersion+" is already installed");
				}	
			}	
		}
			
		try {
			//Installing the build
			
			if(installFlag){
				System.out.println("Downloading Latest Build of Version "+stVersion);
				String url = TCAddress.getSTAVersionAddress(stVersion);
				String file = System.getenv("Temp")+"\\SeeTest_windows.exe";
				Download.downolad(url, file);
				// Any running SeeTest is closed here only when an install actually happens; the
				// next stage closes it in every case.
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

			STAProccess.closeSeeTest();
			STAProccess.stopCloudAgent();
			
			// The folder is checked again after the install stage, so the first-launch decision
			// reflects the state after installation.
			seeTestAtAppData = new File(System.getenv("Appdata")+"\\seetest");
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
					// Exiting through a Client on the local host and port ends the first-launch
					// instance; on failure the script closes SeeTest and destroys the process
					// before waitFor blocks on it.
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
				// Waiting here keeps the first-launch instance from overlapping the main launch.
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
			// The value is the millisecond part of the clock, 0 to 999; a reading of 123456 gives
			// "456".
			Long longTime = new Long(System.currentTimeMillis()%1000);
			propertiesForReporter.put("spliter.long",longTime.toString());
			propertiesForReporter.put("testType", "SeeTest Main");
			propertiesForReporter.put("ip", MyIP.getMyIP());
			propertiesForReporter.put("devicesPerUser", ""+DEVICES_PER_USER);
			STproperties.setDeviceNumber(DEVICES_PER_USER);
			// readySeeTest is called only after every STproperties value is set, and the process
			// starts after it.
			STproperties.readySeeTest();
			process = new STAProccess(false);
			process.waitForLaunch();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		
		// The flag is created whether or not the stages above succeeded; an existing flag is left
		// as is, and an IOException from createNewFile escapes main.
		String flagFilePath="C:\\myjars\\LaunchFlag";
		File flagFile = new File(flagFilePath);
		flagFile.createNewFile();
	}

}
