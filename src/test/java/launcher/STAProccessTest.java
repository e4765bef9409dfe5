/*
 * Launches the studio through STAProccess, with the studio.command system property set first to a
 * wrapper script and then to the false command. The first test checks that a first launch creates
 * the seetest folder under Appdata, and that exit through a Client on port 8889 ends the process.
 * The second checks that a studio which ends before answering makes waitForLaunch throw
 * SeeTestLaunchException.
 */
package launcher;

import static org.junit.Assert.assertTrue;

import com.torlelin.client.Client;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.SeeTestLaunchException;

public class STAProccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Fails at once when another program holds the studio's port, which would answer for the studio. */
	@Before
	public void studioPortIsFree() throws Exception {
		new ServerSocket(8889).close();
	}

	@After
	public void clearCommand() {
		// Clears the property so the next test does not inherit this one's command.
		System.clearProperty("studio.command");
	}

	@Test(timeout = 120000)
	public void firstLaunchSetsUpAppdataAndExitEndsTheStudio() throws Exception {
		// studio.sh takes Appdata from its environment: a wrapper gives it one.
		File appdata = new File(tmp.getRoot(), "appdata");
		File studio = tmp.newFile("studio");
		// Single quotes keep temporary paths with spaces intact, and exec makes studio.sh the
		// process that STAProccess waits on.
		Files.write(studio.toPath(), ("#!/bin/sh\nAppdata='" + appdata + "' exec '"
				+ new File("stubs/studio.sh").getAbsolutePath() + "'\n").getBytes(StandardCharsets.UTF_8));
		studio.setExecutable(true);
		System.setProperty("studio.command", studio.getPath());
		STAProccess process = new STAProccess(true);
		try {
			process.waitForLaunch();
			// On a slash-separated file system, "\\seetest" is part of a single name, so this is a
			// sibling named appdata\seetest.
			assertTrue(new File(appdata + "\\seetest").isDirectory());
			new Client("localhost", 8889, true).exit();
			process.waitFor();
		} finally {
			// Destroying in finally keeps a failed test from leaving the studio running and
			// holding its port.
			process.destroy();
		}
	}

	@Test(expected = SeeTestLaunchException.class, timeout = 30000)
	public void aStudioThatEndsBeforeAnsweringFailsTheLaunch() throws Exception {
		// false exits at once without opening a port, so the launch fails instead of timing out.
		System.setProperty("studio.command", "false");
		new STAProccess(false).waitForLaunch();
	}
}
