/*
 * Routes reflection requests to one factory chosen once at class load: the class looked up by name
 * when it can be loaded and instantiated, otherwise a plain ReflectionFactory. Every public method
 * delegates to that single factory.
 */
package app.reflect;

import app.callables.ClassInfo;
import app.callables.ContainerInfo;
import app.callables.FunctionInfo;

public abstract class Reflection {
    private static final ReflectionFactory factory;
    private static final ClassInfo[] EMPTY_KCLASSES = new ClassInfo[0];

    static {
        ReflectionFactory created = null;
        try {
            created = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException unused) {
        }
        // Reached with null after any of the four caught failures, including a loaded class that
        // is not a ReflectionFactory.
        if (created == null) {
            created = new ReflectionFactory();
        }
        factory = created;
    }

    public static FunctionInfo functionReferenceOf(FunctionReference functionReference) {
        return factory.functionReferenceOf(functionReference);
    }

    public static ClassInfo kotlinClassOf(Class cls) {
        return factory.kotlinClassOf(cls);
    }

    public static ContainerInfo declarationContainerOf(Class cls) {
        return factory.declarationContainerOf(cls, "");
    }

    public static String renderFunctionToString(FunctionWithArity functionWithArity) {
        return factory.renderFunctionToString(functionWithArity);
    }

    public static String renderLambdaToString(Lambda lambda) {
        return factory.renderLambdaToString(lambda);
    }
}
