package shared;

/** A pending result completed once; later completions are dropped. */
public final class PendingResultImpl implements PendingResult {
	private boolean completed;
	private Object value;

	/** @return whether the result is still waiting for its value */
	public synchronized boolean isActive() {
		return !completed;
	}

	/** @return whether this call completed the result */
	public synchronized boolean complete(Object value) {
		if (completed) {
			return false;
		}
		this.value = value;
		completed = true;
		return true;
	}

	/** @return the value once completed */
	public synchronized Object getCompleted() {
		if (!completed) {
			throw new IllegalStateException("This result has not completed yet");
		}
		return value;
	}
}
