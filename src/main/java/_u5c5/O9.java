package _u5c5;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/** Iterable helpers. */
public final class O9 {
	private O9() {
	}

	/** @return the distinct elements in their first order */
	public static Iterable S0(Iterable items) {
		LinkedHashSet set = new LinkedHashSet();
		for (Object item : items) {
			set.add(item);
		}
		return new ArrayList(set);
	}
}
