/*
 * Contract for a two-argument function whose invoke may throw any Throwable.
 */
package app.functions;

import app.core.FunctionMarker;

public interface TwoArgFunction extends FunctionMarker {
    Object invoke(Object first, Object second) throws Throwable;
}
