/*
 * Marks a function that reports its own parameter count through getArity.
 */
package app.reflect;

import app.core.FunctionMarker;

public interface FunctionWithArity extends FunctionMarker {
    int getArity();
}
