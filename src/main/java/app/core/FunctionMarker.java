package app.core;

/**
 * Marks every function type, whatever its arity.
 */
public interface FunctionMarker {
}
