/*
 * Runs the eight basic test classes in one JUnitCore pass against an AutomationServer on port 8889
 * that offers one android and one ios device. It then checks that the whole run passed and that
 * each class left an index.html listing passed waitForDevice and launch steps and nothing failed.
 */
package basictests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stubs.AutomationServer;

public class BasicTestsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The eight basic tests pass against the studio on port 8889 (which they hard-code) and leave their reports. */
    @Test
    public void eightBasicTestsPassAndLeaveTheirReports() throws Exception {
        // The server writes the reports beneath its folder, so the temporary folder is the root
        // the report paths start from.
        AutomationServer server = AutomationServer.start(8889, folder.getRoot(), "android:android,ios:ios");
        Result result;
        try {
            result = JUnitCore.runClasses(AndroidEriBank.class, AndroidEriBankNonInstrumented.class,
                    AndroidSimilateCaptureTest.class, AutomationSiteTest.class, IOSEriBankInstrumented.class,
                    IOSEriBankNonInstrumented.class, IOSMobileTimerTest.class, WikipediaTest.class);
        } finally {
            // Stopping in finally frees port 8889 even when the run throws.
            server.stop();
        }
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        // Eight runs for eight classes shows that no class ran zero tests.
        assertEquals(8, result.getRunCount());
        // The report folder names differ from some class names, such as the two iOS EriBank
        // reports starting with a lower-case "i".
        String[] reports = {"AndroidEriBank", "AndroidEriBankNonInstrumented", "AndroidSimilateCaptureTest",
                "AutomationSiteTest", "iOSEriBankInstrumented", "iOSEriBankNonInstrumented", "IOSMobileTimerTest",
                "WikipediaTest"};
        for (String report : reports) {
            // The project base directory C:\Users\jdoe\workspace\project10 lands under the server's folder.
            File index = new File(folder.getRoot(), "C/Users/jdoe/workspace/project10/reports/" + report + "/index.html");
            String html = new String(Files.readAllBytes(index.toPath()), "UTF-8");
            assertTrue(html, html.contains("<li>passed waitForDevice(") && html.contains("<li>passed launch(")
                    && !html.contains("failed"));
        }
    }
}
