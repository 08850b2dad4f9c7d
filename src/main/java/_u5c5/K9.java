package _u5c5;

import java.util.Collection;

/** Iterable helpers. */
public final class K9 {
	private K9() {
	}

	/** @return the size of a collection, or the default for another iterable */
	public static int D0(Iterable items, int defaultSize) {
		return items instanceof Collection ? ((Collection) items).size() : defaultSize;
	}
}
