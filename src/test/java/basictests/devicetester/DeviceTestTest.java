/*
 * Runs DeviceTest against an AutomationServer on a free port with android, ios and a local bench
 * device. The tests check that devices end up logged, reported and released, that a failing step
 * still releases its device, and that a failing scenario on the bench device leaves zipped data
 * beside its report.
 */
package basictests.devicetester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.client.Client;
import com.torlelin.client.InternalException;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AutomationServer;

public class DeviceTestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AutomationServer server;

    /**
     * A fresh server for each test keeps a device held by one test from affecting another.
     */
    @Before
    public void setUp() throws Exception {
        // "bench" is a local device: it reaches no cloud, so the cloud applications cannot install on it.
        server = AutomationServer.start(0, folder.getRoot(), "android:android,ios:ios,bench:android:local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The project base directory makes reports land under the temporary folder.
     */
    private Client client() {
        Client client = new Client("localhost", server.getPort(), true);
        client.setProjectBaseDirectory(folder.getRoot().getPath());
        return client;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void devicesAreLoggedReportedAndReleased() throws Exception {
        // Two threads hold two devices at once; the 60-second join limit keeps a hang from
        // blocking the test, and the asserts then report it.
        Thread android = new Thread(new DeviceTest(client(), "@os='android' and @remote='true'"));
        Thread ios = new Thread(new DeviceTest(client(), "@os='ios'"));
        android.start();
        ios.start();
        android.join(60000);
        ios.join(60000);
        for (String device : new String[] {"android", "ios"}) {
            // DeviceTest logs to %temp%\deviceLog<name>.log; with no temp it is a relative "null" folder.
            String temp = System.getenv("temp");
            File log = new File(temp == null ? new File(folder.getRoot(), "null").getPath() : temp, "deviceLog" + device + ".log");
            assertTrue(read(log).contains("passed closeDevice()"));
            String index = read(new File(folder.getRoot(), "reports/Long Run Test " + device + "/index.html"));
            assertTrue(index, index.contains("passed openDevice()") && index.contains("passed closeDevice()"));
            // A fresh client gets the device by name, which is how its release is checked.
            assertEquals(device, client().waitForDevice("@name='" + device + "'", 0));
        }
    }

    @Test
    public void aFailedStepStillHandsTheDeviceBack() {
        // Throwing from getDeviceProperty makes one DeviceTest step fail while every other call
        // still reaches the server.
        Client deviceStopsAnswering = new Client("localhost", server.getPort(), true) {
            @Override
            public String getDeviceProperty(String key) {
                throw new InternalException(null, "the device does not answer", InternalException.OPERATION_FAILURE);
            }
        };
        // run() executes on this thread, so it has finished before the device is asked for again.
        new DeviceTest(deviceStopsAnswering, "@name='android'").run();
        assertEquals("android", client().waitForDevice("@name='android'", 0));
    }

    @Test
    public void aFailingScenarioLeavesSupportData() throws Exception {
        File report = new File(folder.getRoot(), "reports/Long Run Test bench");
        // Each DeviceTest draws its scenarios at random; one in eight runs only web scenarios, which pass.
        for (int run = 0; run < 20 && (report.list() == null || report.list((d, n) -> n.endsWith(".zip")).length == 0); run++) {
            new DeviceTest(client(), "@name='bench'").run();
        }
        String index = read(new File(report, "index.html"));
        assertTrue(index, index.contains("failed install(cloud:com.torlelin."));
        assertTrue(report.list((d, n) -> n.endsWith(".zip")).length > 0);
    }
}
