/*
 * A CompletableFuture used as a PendingResult; isActive reports whether it is still pending.
 */
package shared;

import java.util.concurrent.CompletableFuture;

/** A pending result completed once; later completions are dropped. */
public final class PendingResultImpl extends CompletableFuture<Object> implements PendingResult {
	/** @return whether the result is still waiting for its value */
	public boolean isActive() {
		// isDone is also true after exceptional completion or cancellation, so those end the
		// active state as well.
		return !isDone();
	}
}
