/*
 * Checks that the one-argument factory throws SERVERS_DOWN while nothing answers, returns a
 * SeeTestPropIOS once a MachineAgent listens on port 9998, and that AntServerSandBox, run against
 * that agent, prints "hello" first and a runCommandLine result later.
 */
package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import sandbox.AntServerSandBox;
import stubs.MachineAgent;

public class AutomationServerCheckTest {

    /**
     * The one-argument factory reaches the agent on port 9998, so the stand-in takes that port here.
     */
    @Test
    public void detectsTheMacAgentAndRunsTheSandboxAgainstIt() throws Exception {
        try {
            SeeTestPropFactory.getSeeTestPropOS("localhost");
            fail();
        } catch (AutomationException e) {
            assertEquals(AutomationException.SERVERS_DOWN, e.getCauseType());
        }

        // The agent starts only after the first call, so that call finds the port closed.
        MachineAgent agent = MachineAgent.start(9998);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            assertTrue(SeeTestPropFactory.getSeeTestPropOS("localhost") instanceof SeeTestPropIOS);

            // The finally block clears the property, restores System.out and stops the agent even
            // when an assertion fails, so later tests see neither the captured output nor the busy
            // port.
            System.setProperty("antserver.host", "localhost");
            System.setOut(new PrintStream(printed, true));
            AntServerSandBox.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.clearProperty("antserver.host");
            agent.stop();
        }
        assertTrue(printed.toString().startsWith("hello" + System.lineSeparator()));
        assertTrue(printed.toString().matches("(?s).*runCommandLine:\\[.+\\].*"));
    }
}
