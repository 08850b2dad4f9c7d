/*
 * Namespace for output-device message payloads; Change is an immutable carrier of the source, the
 * plugin name and the device for a device change message.
 */
package common;

/** Messages about output devices. */
public final class DeviceMsg {
	private DeviceMsg() {
	}

	/** The obj of msg_usb_device_change: the output of a device (or of a plugin on it) changed. */
	public static final class Change {
		public final String source;
		/** null: whichever plugin the device uses */
		public final String uniqName;
		public final String device;

		public Change(String source, String uniqName, String device) {
			this.source = source;
			this.uniqName = uniqName;
			this.device = device;
		}
	}
}
