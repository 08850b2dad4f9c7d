/*
 * Dynamic array with a public backing array and item count.
 */
package common;

import java.lang.reflect.Array;
import java.util.Arrays;

/** An array of T that grows as items are added; items[0 .. size-1] hold them. */
public class GrowableArray<T> {
	public int size;
	public T[] items;

	@SuppressWarnings("unchecked")
	public GrowableArray(Class<T> type) {
		items = (T[]) Array.newInstance(type, 8);
	}

	public void add(T item) {
		if (size == items.length) {
			// Starts with 8 slots; the ninth add copies into 16, so any reference held to the old
			// items array goes stale.
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = item;
	}
}
