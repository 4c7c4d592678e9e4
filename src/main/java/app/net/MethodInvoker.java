/*
 * Finds a public method on a target's runtime class by name, parameter types and an optional
 * return type, and calls it by reflection. findMethod runs again on every call, and nothing is
 * cached. invokeOrNull returns null when the method is missing or inaccessible. invoke instead
 * turns those cases into an AssertionError and rethrows every throwable unchecked. invokeUnwrapped
 * calls invoke and unwraps an InvocationTargetException, so a RuntimeException from the called
 * method surfaces as itself.
 */
package app.net;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MethodInvoker<T> {
    public final Class<?> returnType;
    public final String methodName;
    public final Class[] parameterTypes;

    /**
     * Returns null when methodName is null, when no public method matches, or when returnType is
     * set and the declared return type is not assignable to it. For example, returnType
     * Object.class accepts a String return but rejects int, since
     * Object.class.isAssignableFrom(int.class) is false.
     */
    public final Method findMethod(Class<?> targetClass) {
        if (this.methodName != null) {
            try {
                Method method = targetClass.getMethod(this.methodName, this.parameterTypes);
                if ((method.getModifiers() & Modifier.PUBLIC) == 0) {
                    method = null;
                }
                if (method != null && this.returnType != null && !this.returnType.isAssignableFrom(method.getReturnType())) {
                    return null;
                }
                return method;
            } catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    /**
     * Lookup and access failures become null. A failure inside the called method does not: a
     * RuntimeException is rethrown as itself, and any other throwable is wrapped as the cause of
     * an AssertionError.
     */
    public Object invokeOrNull(T target, Object... args) {
        try {
            // A null target throws NullPointerException here, before any lookup.
            Method method = findMethod(target.getClass());
            if (method != null) {
                try {
                    return method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
            return null;
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            AssertionError assertionError = new AssertionError(unmaskLiteral("").intern());
            assertionError.initCause(targetException);
            throw assertionError;
        }
    }

    /**
     * Stores the varargs array exactly as passed. A null returnType turns off the return-type
     * check in findMethod.
     */
    public MethodInvoker(Class<?> returnType, String methodName, Class... parameterTypes) {
        this.returnType = returnType;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    /**
     * Applies the same positional unmasking as the other classes, with this class's three XOR
     * constants and a complement on every fourth char.
     */
    private  static String unmaskLiteral(String value) {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x38968));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x58381963));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xd968de07));
                    break;
                default:
                    sb.append((char) ~chars[i]);
            }
        }
        return sb.toString();
    }

    /**
     * 调用目标对象上的公共方法,找不到该方法时抛出 AssertionError.
     */
    public Object invoke(T target, Object... args) {
        try {
            Method method = findMethod(target.getClass());
            if (method == null) {
                // The message joins masked literals with the method name and the target's
                // toString.
                throw new AssertionError(Strings.builder(unmaskLiteral("").intern()).append(methodName)
                        .append(unmaskLiteral("").intern()).append(target).toString());
            } else {
                try {
                    return method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    AssertionError assertionError = new AssertionError(unmaskLiteral("").intern() + method);
                    assertionError.initCause(e);
                    throw assertionError;
                }
            }


        } catch (Throwable t) {
            // Every throwable, including the AssertionErrors above and a checked
            // InvocationTargetException from the call, leaves unchanged through sneakyRethrow.
            throw sneakyRethrow(t);
        }
    }

    /** 调用方法,并展开 InvocationTargetException. */
    public Object invokeUnwrapped(T target, Object... args) {
        try {
            // invoke rethrows InvocationTargetException unchecked; this lets the catch below compile
            if (false) {
                throw (InvocationTargetException) null;
            }
            return this.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the same way invokeOrNull does: a RuntimeException is rethrown as is, and
            // anything else becomes the cause of an AssertionError.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException)targetException;
            } else {
                AssertionError assertionError = new AssertionError(unmaskLiteral("").intern());
                assertionError.initCause(targetException);
                throw assertionError;
            }
        }
    }

    /**
     * Type erasure makes the cast to T unchecked, so any throwable is thrown without a throws
     * clause. The RuntimeException return type is never produced; it only lets callers write throw
     * sneakyRethrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }
}
