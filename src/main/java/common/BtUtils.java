/*
 * Reports whether a Bluetooth A2DP audio device is connected, treating a missing or disabled
 * adapter as not connected.
 */
package common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

public final class BtUtils {
	private BtUtils() {
	}

	/** @return true when a Bluetooth audio (A2DP) device is connected */
	public static boolean isBtActive() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
		} catch(SecurityException e) {
			// Without Bluetooth permission the platform throws SecurityException, and that counts
			// as not connected.
			return false;
		}
	}
}
