package utils;

import java.io.IOException;

/**
 * Runs a command line and echoes its output under a name.
 */
public class RunCmd {

	/**
	 * Runs the command (split at white space), echoes its output and errors through a
	 * ProcessReader named name, and returns when the command has ended.
	 */
	public static void runCMD(String name, String command) throws IOException, InterruptedException {
		// Quoted arguments are split apart. Errors are merged so one reader drains both streams.
		Process process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();
		Thread reader = new Thread(new ProcessReader(process, name));
		reader.start();
		process.waitFor();
		// Joining makes sure all output is echoed before returning.
		reader.join();
	}
}
