/*
 * Prints the temp environment variable, or null when it is unset.
 */
package sandbox;

public class PrintStuff {

	public static void main(String[] args) {
		String appdata = System.getenv("temp");
		System.out.println(appdata);

	}

}
