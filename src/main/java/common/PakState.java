/*
 * Mutable holder of a player package's name for its live state.
 */
package common;

/** A player package's live state. */
public class PakState {
	public String pak;
}
