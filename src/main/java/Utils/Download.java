package utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a file over HTTP, such as a studio build from the build server.
 */
public class Download {

	/**
	 * Saves what a GET of the URL answers into the file, replacing it.
	 */
	public static void downolad(String url, String file) throws IOException {
		// The stream closes even when the copy fails. The folder of file must already exist.
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
