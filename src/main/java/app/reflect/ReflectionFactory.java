/*
 * Fallback factory. A function reference serves as its own FunctionInfo, class and container
 * lookups give null, and text comes from the arity alone.
 */
package app.reflect;

import app.callables.ClassInfo;
import app.callables.ContainerInfo;
import app.callables.FunctionInfo;

/**
 * Used when no full reflection factory is on the class path: references describe themselves and
 * classes have no reflected form.
 */
public class ReflectionFactory {
    public FunctionInfo functionReferenceOf(FunctionReference functionReference) {
        return functionReference;
    }

    public ClassInfo kotlinClassOf(Class cls) {
        return null;
    }

    public ContainerInfo declarationContainerOf(Class cls, String moduleName) {
        return null;
    }

    public String renderFunctionToString(FunctionWithArity function) {
        // Example: arity 2 gives Function2. A lambda renders the same as any function of its
        // arity.
        return "Function" + function.getArity();
    }

    public String renderLambdaToString(Lambda lambda) {
        return renderFunctionToString(lambda);
    }
}
