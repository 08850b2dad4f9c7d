package _u5c5;

import kotlin.jvm.internal.Intrinsics;

/** Parameter checks and string helpers of the SDK's compiled code. */
public final class mG {
	private mG() {
	}

	/** Throws when a non-null parameter is null. */
	public static void у(Object value, String name) {
		Intrinsics.checkNotNullParameter(value, name);
	}

	/** @return whether both are null or equal */
	public static boolean A(Object first, Object second) {
		return Intrinsics.areEqual(first, second);
	}

	/** @return text followed by the value */
	public static String r(String text, Object value) {
		return Intrinsics.stringPlus(text, value);
	}
}
