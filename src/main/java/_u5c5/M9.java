package _u5c5;

import java.util.Collection;

/** Collection helpers. */
public final class M9 {
	private M9() {
	}

	/** Adds every element of the source to the target; @return whether the target changed */
	public static boolean F0(Collection target, Iterable source) {
		boolean changed = false;
		for (Object item : source) {
			changed |= target.add(item);
		}
		return changed;
	}
}
