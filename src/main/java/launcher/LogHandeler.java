package launcher;

import java.io.File;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Finds the studio's log files.
 */
public class LogHandeler {

	/**
	 * The .log files in the folder, oldest first (by last change, then by name).
	 */
	public static SortedSet<File> findAllLogFiles(String dir) {
		// The name breaks ties, so two files changed in the same millisecond are both kept; a
		// TreeSet drops elements its comparator calls equal.
		SortedSet<File> logFiles = new TreeSet<File>(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		File[] files = new File(dir).listFiles((folder, name) -> name.endsWith(".log"));
		// listFiles gives null when dir is missing or not a folder; the result is then an empty
		// set.
		if (files != null) {
			for (File file : files) {
				logFiles.add(file);
			}
		}
		return logFiles;
	}

	/**
	 * The newest .log file in the folder; throws NoSuchElementException when there is none.
	 */
	public static File findLatestLogFile(String dir) {
		return findAllLogFiles(dir).last();
	}
}
