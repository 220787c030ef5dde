/*
 * Checks function arity at run time: getFunctionArity reads the count from FunctionWithArity or
 * infers 0, 1 or 2 from the fixed-arity interfaces, isFunctionOfArity also requires a
 * FunctionMarker, and castToFunction uses both to accept or reject a value. A rejection goes
 * through throwCastError and throwClassCast, which build a ClassCastException, pass it through
 * Intrinsics.recoverStackTrace and throw it.
 */
package app.reflect;

import app.core.FunctionMarker;
import app.functions.OneArgFunction;
import app.functions.TwoArgFunction;
import app.functions.ZeroArgFunction;

public abstract class FunctionTypes {
    /**
     * Returns obj unchanged when null or of the given arity; otherwise throws ClassCastException
     * naming FunctionN, e.g. arity 2 gives kotlin.jvm.functions.Function2.
     */
    public static Object castToFunction(Object obj, int arity) {
        if (obj != null && !isFunctionOfArity(obj, arity)) {
            StringBuilder sb = new StringBuilder();
            sb.append("kotlin.jvm.functions.Function");
            sb.append(arity);
            throwCastError(obj, sb.toString());
        }
        return obj;
    }

    public static int getFunctionArity(Object obj) {
        // FunctionWithArity is checked first, so its own count wins over any fixed-arity interface
        // the object also implements; an object matching none gives -1.
        if (obj instanceof FunctionWithArity) {
            return ((FunctionWithArity) obj).getArity();
        }
        if (obj instanceof ZeroArgFunction) {
            return 0;
        }
        if (obj instanceof OneArgFunction) {
            return 1;
        }
        return obj instanceof TwoArgFunction ? 2 : -1;
    }

    public static boolean isFunctionOfArity(Object obj, int arity) {
        return (obj instanceof FunctionMarker) && getFunctionArity(obj) == arity;
    }

    private static Throwable sanitizeStackTrace(Throwable throwable) {
        return Intrinsics.recoverStackTrace(throwable, FunctionTypes.class.getName());
    }

    public static ClassCastException sanitizeClassCastException(ClassCastException classCastException) {
        // Throws rather than returns, so the declared return type only lets callers place it after
        // a throw.
        throw ((ClassCastException) sanitizeStackTrace(classCastException));
    }

    public static void throwCastError(Object obj, String typeName) {
        String name;
        if (obj == null) {
            name = "null";
        } else {
            name = obj.getClass().getName();
        }
        throwClassCast(name + " cannot be cast to " + typeName);
    }

    public static void throwClassCast(String message) {
        throw sanitizeClassCastException(new ClassCastException(message));
    }
}
