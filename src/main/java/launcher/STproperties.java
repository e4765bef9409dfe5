/*
 * Holds the cloud settings in static fields until readySeeTest() merges them into app.properties
 * under the Appdata folder, so every setter meant to count must run before that call. A field left
 * unset writes nothing, which keeps whatever value the file already had for that key. Because the
 * fields are shared and never cleared, a second readySeeTest() writes again every value set so
 * far, not only the newer ones.
 */
package launcher;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * The cloud settings that the scripts give the studio, written into its properties file
 * %Appdata%\seetest\app.properties.
 */
public class STproperties {

	/**
	 * Boxed types let null mean "never set", which put() skips.
	 */
	private static String cloudIP;
	private static Integer cloudPort;
	private static String cloudUser;
	private static String cloudParameters;
	private static Integer deviceNumber;

	public static void setCloudIP(String cloudIP) {
		STproperties.cloudIP = cloudIP;
	}

	public static void setCloudPort(int cloudPort) {
		STproperties.cloudPort = cloudPort;
	}

	public static void setCloudUser(String cloudUser) {
		STproperties.cloudUser = cloudUser;
	}

	public static void setCloudParameters(String cloudParameters) {
		STproperties.cloudParameters = cloudParameters;
	}

	public static void setDeviceNumber(int deviceNumber) {
		STproperties.deviceNumber = deviceNumber;
	}

	/**
	 * Writes the values that were set into the studio's properties file, keeping its other
	 * properties.
	 */
	public static void readySeeTest() throws IOException {
		File file = new File(System.getenv("Appdata") + "\\seetest\\app.properties");
		Properties properties = new Properties();
		// Loading first keeps the file's other keys; a missing file starts from an empty set and
		// is created by the write below.
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				properties.load(reader);
			}
		}
		put(properties, "cloud.host", cloudIP);
		put(properties, "cloud.port", cloudPort);
		put(properties, "cloud.user", cloudUser);
		put(properties, "cloud.parameters", cloudParameters);
		put(properties, "device.number", deviceNumber);
		try (Writer writer = new FileWriter(file)) {
			properties.store(writer, null);
		}
	}

	/**
	 * For example, with only the port set to 8889, cloud.port becomes "8889" while a cloud.user
	 * already in the file stays as it was.
	 */
	private static void put(Properties properties, String key, Object value) {
		if (value != null) {
			properties.setProperty(key, value.toString());
		}
	}
}
