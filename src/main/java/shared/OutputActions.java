/*
 * Reads and clears the player's output routing in the default SharedPreferences. A route is stored
 * per device under output_ plus the device key from OutputNames, and plugin options sit under the
 * per-plugin, per-device prefix from prefixFor. newBuffer and putSettings pack one device's four
 * int settings for the engine. The instance methods remove routes or options, each batching its
 * removals in one editor that ends with apply.
 */
package shared;

import common.NameUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stored output settings: output_&lt;device&gt; holds the unique name of the plugin that the device
 * is routed to (none stored: defaultUniqName), prefixFor(plugin, device) + key the plugin's options
 * on the device.
 */
public class OutputActions {
	private final SharedPreferences prefs;

	public OutputActions(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Chromecast goes to the cast output, every other device to the AudioTrack one. */
	public static String defaultUniqName(int device) {
		// Device 5 is the last index in OutputNames. Every other index, including an out-of-range
		// one, gets the athd output.
		return device == 5 ? "com.lanvobex.audioplayer/output.cc" : "com.lanvobex.audioplayer/output.athd";
	}

	/** "athd_usb_" for output.athd on usb */
	public static String prefixFor(String uniqName, String device) {
		return NameUtils.shortName(uniqName) + "_" + device + "_";
	}

	public static ByteBuffer newBuffer() {
		// 16 bytes hold exactly the four ints that putSettings writes; native byte order lets the
		// engine read them without swapping.
		return ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
	}

	/** Puts the plugin's stored rate, format and buffer settings for the device, as the engine reads them. */
	public static void putSettings(ByteBuffer buffer, SharedPreferences sp, String uniqName, String device) {
		String prefix = prefixFor(uniqName, device);
		// Missing keys give 0, except sample_fmt, which gives -1. Each call advances the buffer 16
		// bytes, so a second call on the same buffer without a rewind overflows it.
		buffer.putInt(sp.getInt(prefix + "sample_rate", 0)).putInt(sp.getInt(prefix + "sample_fmt", -1));
		buffer.putInt(sp.getInt(prefix + "buf_ms", 0)).putInt(sp.getInt(prefix + "dsp_bufs", 0));
	}

	/** Every device back to its default plugin */
	public void resetOutputs() {
		SharedPreferences.Editor editor = prefs.edit();
		// 6 is the number of device names in OutputNames, so every device's route key is cleared.
		for(int i = 0; i < 6; i++) {
			editor.remove("output_" + OutputNames.keyFor(i));
		}
		editor.apply();
	}

	/** The devices routed to the plugin go back to their default plugin. */
	public void deleteOutput(String uniqName) {
		SharedPreferences.Editor editor = prefs.edit();
		for(int i = 0; i < 6; i++) {
			String key = "output_" + OutputNames.keyFor(i);
			// Compares against the stored value, not the pending edits. A device with no route
			// reads null, which never matches.
			if(uniqName.equals(prefs.getString(key, null))) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/** Drops the plugin's stored options for the device. */
	public void resetOptions(String uniqName, int device) {
		// An out-of-range device index throws from keyFor before anything is edited.
		String prefix = prefixFor(uniqName, OutputNames.keyFor(device));
		SharedPreferences.Editor editor = prefs.edit();
		for(String key : prefs.getAll().keySet()) {
			// The prefix match removes every option key of this plugin and device, for example
			// athd_usb_sample_rate and athd_usb_buf_ms. It keeps the output_ route keys.
			if(key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}
}
