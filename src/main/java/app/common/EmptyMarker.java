/*
 * Interface with no members; implementers provide nothing.
 */
package app.common;

public interface EmptyMarker {
}
