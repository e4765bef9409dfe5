/*
 * Runs a ProcessMonitor for "java" on its own thread for about 1.5 seconds, then stops it with
 * setOff. It checks that the thread ends and that the sample file has at least one line naming
 * this JVM's pid and a cpu value.
 */
package monitors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void samplesTheNamedProcessesUntilSetOff() throws Exception {
		ProcessMonitor monitor = new ProcessMonitor("java");
		monitor.setPath(tmp.getRoot().getPath() + File.separator);
		Thread thread = new Thread(monitor);
		thread.start();
		Thread.sleep(1500);
		monitor.setOff();
		// The 5-second join limit makes a monitor that ignores setOff fail the assertion instead
		// of hanging the build.
		thread.join(5000);
		assertFalse(thread.isAlive());
		List<String> samples = Files.readAllLines(Paths.get(monitor.getFileName()));
		assertTrue(samples.toString(), samples.size() >= 1 && samples.get(0).contains(" pid=" + ProcessHandle.current().pid() + " cpu="));
	}
}
