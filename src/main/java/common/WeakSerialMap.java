/*
 * SparseArray of weak references keyed by int serial; every method locks the instance.
 */
package common;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

/** Weak references by dialog serial; the values are the WeakReferences themselves. */
public final class WeakSerialMap {
	private final SparseArray<WeakReference<?>> refs = new SparseArray<>();

	public synchronized void put(int serial, WeakReference<?> ref) {
		refs.put(serial, ref);
	}

	/** @return the WeakReference put under serial, or null */
	public synchronized Object get(int serial) {
		// Returns the reference itself, not its referent; calling get() on it may give null once
		// the referent is collected.
		return refs.get(serial);
	}

	public synchronized void remove(int serial) {
		refs.remove(serial);
	}
}
