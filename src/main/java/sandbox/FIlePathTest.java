/*
 * Creates VILParameters.properties in the working directory unless it already exists, then prints
 * its absolute path.
 */
package sandbox;

import java.io.File;
import java.io.IOException;

public class FIlePathTest {

	public static void main(String[] args) throws IOException {
		File newFile = new File("VILParameters.properties");
		newFile.createNewFile();
		System.out.println(newFile.getAbsolutePath());
	}

}
