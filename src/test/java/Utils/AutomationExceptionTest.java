/*
 * Checks that getExceptionMethodInClass names a stack frame as Class.method(): the throwable is
 * made by fail(), which Sub inherits from Base, so the frame belongs to Base.
 */
package Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AutomationExceptionTest {

    static class Base {
        Throwable fail() {
            return new Throwable();
        }
    }

    static class Sub extends Base {
    }

    @Test
    public void namesTheMethodOfTheNearestClassInTheStack() {
        Throwable thrown = new Sub().fail();
        assertEquals("Base.fail()", AutomationException.getExceptionMethodInClass(thrown, Sub.class, Base.class));
        // With Sub as the third argument, or with a null throwable, the result is null.
        assertNull(AutomationException.getExceptionMethodInClass(thrown, Sub.class, Sub.class));
        assertNull(AutomationException.getExceptionMethodInClass(null, Sub.class, Base.class));
    }
}
