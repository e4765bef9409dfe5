package monitors;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Samples the processes whose executable's name starts with a given name, once a second until
 * setOff(), one line a sample: the time, then pid and CPU time in ms of each such process.
 */
public class ProcessMonitor implements Runnable {

	private static final long SAMPLE_INTERVAL = 1000;

	private final String processName;
	/**
	 * Fixed at construction, so getFileName() names the same file before and during run().
	 */
	private final String startTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	private String path = "";
	/**
	 * volatile, so a setOff() called from another thread is seen by the loop in run().
	 */
	private volatile boolean on = true;

	public ProcessMonitor(String processName) {
		this.processName = processName;
	}

	/**
	 * The folder (with its trailing separator) that the samples file goes into.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return path + processName + "_" + startTime + ".txt";
	}

	public void setOff() {
		on = false;
	}

	@Override
	public void run() {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Opened for appending, so a monitor with the same name and start second adds to the same
		// file.
		try (PrintWriter writer = new PrintWriter(new FileWriter(getFileName(), true))) {
			while (on) {
				StringBuilder line = new StringBuilder(timeFormat.format(new Date()));
				ProcessHandle.allProcesses().forEach(p -> {
					String command = p.info().command().orElse(null);
					if (command != null && new File(command).getName().startsWith(processName)) {
						// -1 marks a process whose CPU time the platform does not report.
						long cpu = p.info().totalCpuDuration().map(d -> d.toMillis()).orElse(-1L);
						line.append(" pid=").append(p.pid()).append(" cpu=").append(cpu).append("ms");
					}
				});
				writer.println(line);
				// Flushed after every sample, so the file stays current while the monitor runs.
				writer.flush();
				// setOff() takes effect within about one interval; the thread may finish this
				// sleep before run() returns.
				Thread.sleep(SAMPLE_INTERVAL);
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
