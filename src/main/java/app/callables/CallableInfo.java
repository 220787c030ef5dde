/*
 * Marker for a callable's description; it declares no members.
 */
package app.callables;

public interface CallableInfo {
}
