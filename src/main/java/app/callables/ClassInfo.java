/*
 * Marker for a class description, a ContainerInfo with no members of its own.
 */
package app.callables;

public interface ClassInfo extends ContainerInfo {
}
