package _u5c5;

import java.util.Map;

/** Map look-ups. */
public final class q4 {
	private q4() {
	}

	/** @return the key and its value, or null when the map holds no such key */
	public static xA х(Map map, Object key) {
		if (!map.containsKey(key)) {
			return null;
		}
		return new xA(key, map.get(key));
	}
}
