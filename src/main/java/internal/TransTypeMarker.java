package internal;

/** Marker that tags a type as a transition type; it has no members. */
public interface TransTypeMarker {
}
