/*
 * Gets a SeeTestProp2 for the host named by antserver.host, or a fixed default, then runs two
 * command lines through it and prints each result.
 */
package sandbox;

import Utils.SeeTestProp2;
import Utils.SeeTestPropFactory;

public class AntServerSandBox {
public static void main(String[] args) {
	SeeTestProp2 stp=SeeTestPropFactory.getSeeTestPropOS(System.getProperty("antserver.host", "203.0.113.150"));
	System.out.println(stp.runCommandLine("echo hello"));
	String runCommandLine = stp.runCommandLine("java -jar c:\\myjars\\VerifyInstallAndLaunch.jar 2 11.3");
	System.out.println("runCommandLine:["+runCommandLine+"]");
	
}
}
