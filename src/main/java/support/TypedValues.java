/*
 * One shared TypedValue that each look-up overwrites, so read it before the next look-up.
 */
package support;

import android.util.TypedValue;

/** A TypedValue for theme look-ups on the main thread. */
public final class TypedValues {
	private TypedValues() {
	}

	public static final TypedValue sharedValue = new TypedValue();
}
