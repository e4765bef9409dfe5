/*
 * Checks that TCAddress builds a download URL whose build configuration depends on the version,
 * and that Download fetches the file at that URL's path from a local BuildServer.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BuildServer;

public class DownloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsTheBuildThatTCAddressNames() throws Exception {
		// Port 0 lets the server take any free port, read back through getPort().
		BuildServer server = BuildServer.start(0);
		try {
			File file = tmp.newFile("SeeTest_windows.exe");
			// Only the path of the built URL is kept and joined to the local server's address, so
			// the host named in the URL is never contacted.
			String path = new URL(TCAddress.getSTAVersionAddress("11.3")).getFile();
			Download.downolad("http://localhost:" + server.getPort() + path, file.getPath());
			String installer = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(installer, installer.contains("SeeTest_windows_11_3_{build.number}.exe of build .lastSuccessful of build configuration SeeTest_SeeTest113"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void masterVersionUsesBt2AndOthersTheirOwnConfiguration() {
		// Version 11.4 maps to the bt2 configuration and 11.3 to a configuration of its own; the
		// braces around build.number come out percent-encoded as %7B and %7D.
		assertEquals("http://203.0.113.10:8090/guestAuth/repository/download/bt2/.lastSuccessful/SeeTest_windows_11_4_%7Bbuild.number%7D.exe",
				TCAddress.getSTAVersionAddress("11.4"));
		assertEquals("http://203.0.113.10:8090/guestAuth/repository/download/SeeTest_SeeTest113/.lastSuccessful/SeeTest_windows_11_3_%7Bbuild.number%7D.exe",
				TCAddress.getSTAVersionAddress("11.3"));
	}
}
