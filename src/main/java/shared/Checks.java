/*
 * Thin wrappers over the Kotlin runtime's Intrinsics, so that the compiled store-client code can
 * check nulls, compare values and report uninitialized properties.
 */
package shared;

import kotlin.jvm.internal.Intrinsics;

/** Null checks and equality of the store client's compiled code. */
public final class Checks {
	private Checks() {
	}

	/** Throws when the named non-null value is null. */
	public static void checkNotNull(String name, Object value) {
		// Intrinsics takes the value first and the name second, the reverse of this method's
		// order. A null value throws, with the name in the message.
		Intrinsics.checkNotNullParameter(value, name);
	}

	/** @return whether both are null or equal */
	public static boolean areEqual(Object first, Object second) {
		// Null-safe: two nulls are equal, one null is not, and otherwise first.equals(second)
		// decides.
		return Intrinsics.areEqual(first, second);
	}

	/** Throws: the named property was read before it was set. */
	public static void throwUninitialized(String propertyName) {
		Intrinsics.throwUninitializedPropertyAccessException(propertyName);
	}
}
