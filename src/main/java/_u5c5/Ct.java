package _u5c5;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map builders. */
public final class Ct {
	private Ct() {
	}

	/** @return a new mutable copy of the map */
	public static Map z0(Map map) {
		return new LinkedHashMap(map);
	}

	/** @return a map of the pairs' first to second values; a later pair wins over an earlier one */
	public static Map w0(xA... pairs) {
		Map map = new LinkedHashMap(gO.E(pairs.length));
		for (xA pair : pairs) {
			map.put(pair.A, pair.B);
		}
		return map;
	}
}
