/*
 * Holds the PendingResult that a purchase availability request completes; the field is set once,
 * in the constructor.
 */
package shared;

/** The waiting side of a purchase availability request. */
public final class AvailabilityCallback {
	public final PendingResult pending;

	public AvailabilityCallback(PendingResult pending) {
		this.pending = pending;
	}
}
