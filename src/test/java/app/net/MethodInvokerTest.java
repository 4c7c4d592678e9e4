/*
 * Tests MethodInvoker, a reflective caller built from an expected return type, a method name and
 * parameter types, run against the public Target class. A null return type still matches, as boom
 * and fail show. The tests cover lookups that find nothing and the three ways of calling. invoke
 * lets the reflection wrapper out when the target throws. invokeOrNull and invokeUnwrapped rethrow
 * the target's runtime exceptions unchanged and wrap checked ones in AssertionError.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;

public class MethodInvokerTest {
    /**
     * Public, so reflection can reach its methods; boom throws an unchecked exception and fail a
     * checked one.
     */
    public static class Target {
        public String echo(String s) {
            return s + "!";
        }

        public void boom(RuntimeException e) {
            throw e;
        }

        public void fail(Exception e) throws Exception {
            throw e;
        }
    }

    private final Target target = new Target();
    /**
     * Matches echo by its String parameter and its String return type.
     */
    private final MethodInvoker<Target> echo = new MethodInvoker<>(String.class, "echo", String.class);
    private final IOException checked = new IOException();

    // A public method found by name, parameter and return types, invoked.
    @Test
    public void invokeFindsAndCallsPublicMethod() {
        assertEquals("hi!", echo.invoke(target, "hi"));
        assertEquals("hi!", echo.invokeOrNull(target, "hi"));
        assertEquals("hi!", echo.invokeUnwrapped(target, "hi"));
    }

    @Test
    public void methodNotFound() {
        // Same name and parameter but an Integer return type, so the lookup rejects echo.
        MethodInvoker<Target> wrongReturn = new MethodInvoker<>(Integer.class, "echo", String.class);
        assertNull(wrongReturn.findMethod(Target.class));
        // A parameter type of Object does not match echo(String), so invokeOrNull answers null
        // instead of throwing.
        assertNull(new MethodInvoker<Target>(null, "echo", Object.class).invokeOrNull(target, "x"));
        // With no name at all, findMethod answers null.
        assertNull(new MethodInvoker<Target>(null, null).findMethod(Target.class));
        try {
            wrongReturn.invoke(target, "x");
            fail();
        } catch (AssertionError expected) {
            // When no method is found, invoke fails with the method name followed by the target's
            // toString.
            assertEquals("echo" + target, expected.getMessage());
        }
    }

    @Test
    public void targetExceptions() {
        IllegalStateException runtime = new IllegalStateException();
        MethodInvoker<Target> boom = new MethodInvoker<>(null, "boom", RuntimeException.class);
        MethodInvoker<Target> failing = new MethodInvoker<>(null, "fail", Exception.class);
        // Way 0 uses invokeOrNull and way 1 uses invokeUnwrapped; both treat each kind of
        // exception the same.
        for (int way = 0; way < 2; way++) {
            try {
                if (way == 0) boom.invokeOrNull(target, runtime); else boom.invokeUnwrapped(target, runtime);
                fail();
            } catch (IllegalStateException e) {
                assertSame(runtime, e);
            }
            try {
                if (way == 0) failing.invokeOrNull(target, checked); else failing.invokeUnwrapped(target, checked);
                fail();
            } catch (AssertionError e) {
                assertSame(checked, e.getCause());
            }
        }
        try {
            failing.invoke(target, checked);
            fail();
        } catch (Throwable t) {
            // An exact class check: invoke throws the InvocationTargetException itself, not the
            // IOException inside it.
            assertSame(InvocationTargetException.class, t.getClass());
        }
    }
}
