/*
 * Null-check helper that throws a NullPointerException with no message for null values.
 */
package internal;

/** View and value helpers. */
public final class ViewCompatHelper {
	private ViewCompatHelper() {
	}

	/** Throws a NullPointerException when the value is null. */
	public static void checkNotNull(Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
	}
}
