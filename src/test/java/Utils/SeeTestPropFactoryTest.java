/*
 * Checks the factory's answers to bad input: a null system gives null without throwing, a null
 * host throws OTHER with or without a port, a system other than lower-case "mac" throws
 * NOT_SUPPORTED, and the one-argument form throws OTHER for a null host.
 */
package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SeeTestPropFactoryTest {

    /**
     * Passes only when the call throws an AutomationException of the given cause type; a normal
     * return reaches fail().
     */
    private static void assertRefused(Runnable call, String causeType) {
        try {
            call.run();
            fail();
        } catch (AutomationException e) {
            assertEquals(causeType, e.getCauseType());
        }
    }

    @Test
    public void refusesANullHostAndAnUnknownSystem() {
        assertNull(SeeTestPropFactory.getSeeTestPropOS(null, "localhost"));
        assertRefused(() -> SeeTestPropFactory.getSeeTestPropOS("mac", null), AutomationException.OTHER);
        assertRefused(() -> SeeTestPropFactory.getSeeTestPropOS("mac", null, 9998), AutomationException.OTHER);
        assertRefused(() -> SeeTestPropFactory.getSeeTestPropOS("linux", "localhost"), AutomationException.NOT_SUPPORTED);
        assertRefused(() -> SeeTestPropFactory.getSeeTestPropOS("Mac", "localhost", 9998), AutomationException.NOT_SUPPORTED);
        assertRefused(() -> SeeTestPropFactory.getSeeTestPropOS(null), AutomationException.OTHER);
    }
}
