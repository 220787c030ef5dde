package app.functions;

import app.core.FunctionMarker;

/**
 * Arity zero.
 */
public interface ZeroArgFunction extends FunctionMarker {
}
