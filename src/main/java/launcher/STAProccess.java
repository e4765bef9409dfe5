package launcher;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import utils.SeeTestLaunchException;

import Utils.SeeTestPropWindows;

/**
 * The studio program started by the scripts. It is studio.exe in the studio's install folder,
 * unless the system property studio.command names another command.
 */
public class STAProccess {

	private static final int STUDIO_PORT = 8889;
	/**
	 * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
	 */
	private static final long LAUNCH_TIMEOUT = 3 * 60 * 1000;

	private final Process process;

	/**
	 * Starts the studio. The command is the same for a first launch (which sets up the
	 * %Appdata%\seetest folder) and a later one; firstLaunch only names it in what is printed.
	 */
	public STAProccess(boolean firstLaunch) throws IOException {
		String command = System.getProperty("studio.command", SeeTestPropWindows.SEETEST_FOLDER + "\\studio.exe");
		System.out.println("Starting " + (firstLaunch ? "first launch of " : "") + command);
		// inheritIO shows the studio's output in this console and keeps its pipes from filling up
		// and blocking it.
		process = new ProcessBuilder(command).inheritIO().start();
	}

	/**
	 * Returns once something answers on the studio's port; throws when the studio ends first or
	 * does not answer within three minutes.
	 */
	public void waitForLaunch() throws IOException, InterruptedException, SeeTestLaunchException {
		long end = System.currentTimeMillis() + LAUNCH_TIMEOUT;
		// The deadline is checked before each attempt, so no connect is tried once it has passed.
		while (System.currentTimeMillis() < end) {
			// The socket is closed at once because only reachability matters; anything listening
			// on the port counts.
			try (Socket socket = new Socket("localhost", STUDIO_PORT)) {
				return;
			} catch (ConnectException e) {
				// Only refused connections are retried; other IOExceptions propagate to the
				// caller.
				if (!process.isAlive()) {
					// exitValue is only read here, after isAlive has reported false.
					throw new SeeTestLaunchException("The studio ended with code " + process.exitValue() + " before answering on port " + STUDIO_PORT);
				}
				Thread.sleep(1000);
			}
		}
		throw new SeeTestLaunchException("The studio did not answer on port " + STUDIO_PORT + " within " + LAUNCH_TIMEOUT / 1000 + " seconds");
	}

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	public void destroy() {
		process.destroy();
	}

	/**
	 * Ends every running studio.exe; failures are printed.
	 */
	public static void closeSeeTest() {
		endProcesses("studio.exe");
	}

	/**
	 * Ends every running ecaservice.exe (the cloud agent); failures are printed.
	 */
	public static void stopCloudAgent() {
		endProcesses("ecaservice.exe");
	}

	private static void endProcesses(String executable) {
		try {
			ProcessHandle.allProcesses()
					.filter(p -> p.info().command().map(c -> new File(c).getName().equalsIgnoreCase(executable)).orElse(false))
					.forEach(p -> {
						System.out.println("Ending " + executable + " (pid " + p.pid() + ")");
						// destroyForcibly returns false when the termination request itself is
						// refused.
						if (!p.destroyForcibly()) {
							System.out.println("Could not end " + executable + " (pid " + p.pid() + ")");
						}
					});
		} catch (Exception e) {
			System.out.println("Could not end " + executable + ": " + e);
		}
	}
}
