/*
 * Contract for a function value that takes one argument and returns a result.
 */
package app.functions;

import app.core.FunctionMarker;

public interface OneArgFunction extends FunctionMarker {
    Object invoke(Object obj);
}
