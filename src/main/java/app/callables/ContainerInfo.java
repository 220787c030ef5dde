/*
 * Marker for anything that holds declarations; it declares no members.
 */
package app.callables;

public interface ContainerInfo {
}
