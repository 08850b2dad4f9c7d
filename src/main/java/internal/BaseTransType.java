package internal;

/** Marker of the transition types; it has no members. */
public interface BaseTransType {
}
