/*
 * Static helpers. Two of them throw NullPointerException with a message naming the parameter or
 * expression. areEqual compares values with null equal only to null. recoverStackTrace trims
 * frames in place and returns the same throwable.
 */
package app.reflect;

/**
 * Null checks and equality used by the function references.
 */
public abstract class Intrinsics {
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal; otherwise the first value's equals decides.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Drops the stack frames up to and including the last one of className.
     */
    public static Throwable recoverStackTrace(Throwable throwable, String className) {
        // Example: frames of classes A, B, A, C with className A leave only C. When no frame
        // matches, last stays -1 and the whole trace is kept.
        StackTraceElement[] trace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < trace.length; i++) {
            if (className.equals(trace[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(java.util.Arrays.copyOfRange(trace, last + 1, trace.length));
        return throwable;
    }
}
