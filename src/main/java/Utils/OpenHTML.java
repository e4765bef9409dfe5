package utils;

import java.awt.Desktop;
import java.io.File;

/**
 * Opens a report page in the desktop's browser.
 */
public class OpenHTML {

	/**
	 * Opens the page; a failure (no desktop, no browser) is printed, not thrown.
	 */
	public static void openHTML(String path) {
		try {
			// A HeadlessException or UnsupportedOperationException from Desktop lands in this
			// catch too.
			Desktop.getDesktop().browse(new File(path).toURI());
		} catch (Exception e) {
			System.out.println("Could not open " + path + " in a browser: " + e);
		}
	}
}
