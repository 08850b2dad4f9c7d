/*
 * Holds a static, mutable device flag shared across the process; it starts false.
 */
package common;

/** What is known about the device the app runs on. */
public final class DeviceFlags {
	/** Bluetooth audio goes through an external (non-system) stack */
	public static boolean isExternal;

	private DeviceFlags() {
	}
}
