package _u5c5;

/** Hash map sizing. */
public final class gO {
	private gO() {
	}

	/** @return a hash map capacity that holds the expected number of entries without rehashing */
	public static int E(int expectedSize) {
		if (expectedSize < 0) {
			return expectedSize;
		}
		if (expectedSize < 3) {
			return expectedSize + 1;
		}
		if (expectedSize < (1 << 30)) {
			return (int) (expectedSize / 0.75f + 1.0f);
		}
		return Integer.MAX_VALUE;
	}
}
