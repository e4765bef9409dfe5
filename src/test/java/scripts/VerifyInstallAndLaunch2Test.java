/*
 * Runs scripts.VerifyInstallAndLaunch2 in a separate JVM, with its own Temp, Appdata and working
 * folder and the studio command set to false. The temporary Appdata is seeded with an installed
 * version 11.3 and old studio settings. The test checks that the script reports that version as
 * installed and downloads nothing. It also checks that the script writes the cloud settings for
 * user 7 and creates the launch flag file.
 */
package scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyInstallAndLaunch2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the script as a user does (its own environment and folder); its studio ends at once. */
	@Test
	public void anInstalledVersionIsNotDownloadedAndTheCloudSettingsAreWritten() throws Exception {
		File root = tmp.getRoot();
		String appdata = new File(root, "appdata").getPath();
		// On a slash-separated file system, the backslashes become part of the file name rather
		// than separators; the script's own paths are built the same way.
		new File(appdata + "\\seetest").mkdir();
		// The version here matches the "11.3" argument, which is what lets the script skip the
		// download.
		Files.write(new File(appdata + "\\seetest\\log4j.properties").toPath(), "version=11.3\n".getBytes(StandardCharsets.UTF_8));
		File studioProperties = new File(appdata + "\\seetest\\app.properties");
		// cloud.user must be replaced with stauser7, while language=en must survive the rewrite.
		Files.write(studioProperties.toPath(), "cloud.user=old\nlanguage=en\n".getBytes(StandardCharsets.UTF_8));
		File output = new File(root, "output.txt");
		// The classpath needs target/classes and target/lib, so the project must be built before
		// this test runs.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*",
				"-Dstudio.command=false", "-Dteamcity.address=http://localhost:1", "scripts.VerifyInstallAndLaunch2", "7", "11.3");
		builder.environment().put("Temp", root.getPath());
		builder.environment().put("Appdata", appdata);
		Process script = builder.directory(root).redirectErrorStream(true).redirectOutput(output).start();
		// The 60-second limit fails the test instead of hanging when the script waits on
		// something.
		assertTrue(script.waitFor(60, TimeUnit.SECONDS));

		String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(printed, printed.contains("SeeTest Version 11.3 is already installed"));
		assertFalse(printed, printed.contains("Downloading"));
		Properties written = new Properties();
		try (Reader reader = new FileReader(studioProperties)) {
			written.load(reader);
		}
		// Six properties are joined into one string, so a mismatch shows all of them at once;
		// stauser7 comes from the "7" argument.
		assertEquals("releasecloud.example 80 stauser7 :true:false::false 2 en", written.getProperty("cloud.host") + " " + written.getProperty("cloud.port")
				+ " " + written.getProperty("cloud.user") + " " + written.getProperty("cloud.parameters")
				+ " " + written.getProperty("device.number") + " " + written.getProperty("language"));
		// Like the Appdata paths, this drive path is a single file name inside the working folder
		// when the separator is a slash.
		assertTrue(new File(root, "C:\\myjars\\LaunchFlag").exists());
	}
}
