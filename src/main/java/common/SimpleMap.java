/*
 * Wraps a LinkedHashMap, so iteration follows first insertion and putting an existing key again
 * keeps its place. Both iterators work on copies, so later changes are not seen and cause no
 * ConcurrentModificationException.
 */
package common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps its insertion order. */
public class SimpleMap<K, V> {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

	/**
	 * The key and value are untyped, so callers cast them back to K and V.
	 */
	public static class Entry {
		public Object key;
		public Object value;
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V get(K key) {
		return map.get(key);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public void putAll(SimpleMap<K, V> other) {
		// Entries of other are added in other's order; keys already present keep their place but
		// take other's values.
		map.putAll(other.map);
	}

	/** @return the values; a snapshot, so the map may change while it is read */
	public Iterator<V> values() {
		return new ArrayList<>(map.values()).iterator();
	}

	/** @return SimpleMap.Entry items; a snapshot, so the map may change while it is read */
	public Iterator<Entry> entries() {
		ArrayList<Entry> entries = new ArrayList<>(map.size());
		for (Map.Entry<K, V> e : map.entrySet()) {
			Entry entry = new Entry();
			entry.key = e.getKey();
			entry.value = e.getValue();
			entries.add(entry);
		}
		return entries.iterator();
	}
}
