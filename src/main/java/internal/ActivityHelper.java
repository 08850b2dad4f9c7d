/*
 * Volatile static slot holding the last attached handle, visible across threads.
 */
package internal;

/** Tells the SDK which router handle the shown activity serves. */
public final class ActivityHelper {
	public static volatile Object attachedHandle;

	private ActivityHelper() {
	}

	public static void attach(Object handle) {
		attachedHandle = handle;
	}
}
