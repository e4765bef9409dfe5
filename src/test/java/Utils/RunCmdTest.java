/*
 * Checks that RunCmd.runCMD runs a command line and prints each line of its output prefixed with
 * the given name in brackets.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RunCmdTest {

	@Test
	public void echoesEveryLineOfTheCommandUnderItsName() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// printf turns each \n into a line break, so the command prints two lines and two
			// prefixed lines are expected.
			RunCmd.runCMD("Install", "printf installed\\ndone\\n");
		} finally {
			System.setOut(console);
		}
		String n = System.lineSeparator();
		assertEquals("[Install] installed" + n + "[Install] done" + n, printed.toString());
	}
}
