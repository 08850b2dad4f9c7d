/*
 * Maps device indexes 0 to 5 to their preference key names and their string-resource labels
 * through two parallel arrays, and maps names back to indexes. Both arrays must keep the same
 * order and length.
 */
package shared;

import android.content.Context;

import com.lanvobex.equalizer.R;

/** The output devices by index: 0 speaker, 1 wired, 2 bt, 3 usb, 4 other, 5 chromecast. */
public final class OutputNames {
	private static final String[] NAMES = {"speaker", "wired", "bt", "usb", "other", "chromecast"};
	private static final int[] LABELS = {R.string.device_speaker, R.string.device_wired, R.string.device_bt, R.string.device_usb, R.string.device_other, R.string.device_chromecast};

	private OutputNames() {
	}

	/** @return the device index, or -1 for an unknown name */
	public static int indexOf(String name) {
		// Linear search; a null name never equals an entry, so it also gives -1.
		for(int i = 0; i < NAMES.length; i++) {
			if(NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * There is no range check: an index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	public static String keyFor(int device) {
		return NAMES[device];
	}

	public static CharSequence labelFor(Context context, int device) {
		return context.getString(LABELS[device]);
	}
}
