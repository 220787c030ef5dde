/*
 * Marker for a function description, a CallableInfo with no members of its own.
 */
package app.callables;

public interface FunctionInfo extends CallableInfo {
}
