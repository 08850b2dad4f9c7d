/*
 * Each router owns a distinct identity object that serves as its handle.
 */
package internal;

/** A router of the SDK's screens; its handle is attached to the activity that shows them. */
public final class FragmentRouter {
	public final Object handle = new Object();
}
