package utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address of this machine, for the reports.
 */
public class MyIP {

	public static String getMyIP() throws UnknownHostException {
		// Resolves the local host name, so the answer may be a loopback address.
		return InetAddress.getLocalHost().getHostAddress();
	}
}
