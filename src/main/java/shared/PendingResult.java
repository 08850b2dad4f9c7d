package shared;

/** A result that a caller waits for. */
public interface PendingResult {
}
