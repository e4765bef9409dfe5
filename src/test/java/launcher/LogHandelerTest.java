/*
 * Checks that LogHandeler lists the .log files of a folder by modification time, oldest first,
 * whatever their names. A newer notes.txt must be left out, and the latest file must be the newest
 * .log.
 */
package launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogHandelerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logFilesComeOldestFirstAndTheNewestIsLast() throws Exception {
		File newest = log("a.log", 3000);
		File oldest = log("b.log", 1000);
		File middle = log("c.log", 2000);
		log("notes.txt", 4000);
		String dir = tmp.getRoot().getPath();
		assertEquals(Arrays.asList(oldest, middle, newest), new ArrayList<File>(LogHandeler.findAllLogFiles(dir)));
		assertEquals(newest, LogHandeler.findLatestLogFile(dir));
	}

	private File log(String name, long seconds) throws Exception {
		File file = tmp.newFile(name);
		// setLastModified takes milliseconds, so 3000 seconds becomes 3,000,000 ms.
		file.setLastModified(seconds * 1000);
		return file;
	}
}
