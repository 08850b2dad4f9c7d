/*
 * Stand-in for the audio engine's output queries, which are native code outside this program: what
 * each of the app's output plugins supports (devices, option bits, sample rates and formats) is a
 * plain table here.
 */
package com.lanvobex.audioplayer.plugin;

import android.content.Context;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;

/**
 * What each output plugin supports, by plugin id (1..) and device index (0 speaker, 1 wired, 2 bt,
 * 3 usb, 4 other, 5 chromecast).
 */
public final class OutputInternalHelper {
	/** Bit n set: device n is supported */
	private static final int[] DEVICES = {0x1f, 0x1b, 0x20};
	/** Option bits per device; -1 for a device the plugin doesn't support */
	private static final long[][] OPTS = {
		{0x1420f0L, 0x1020f0L, 0x102070L, 0x1020f0L, 0x1020f0L, -1},
		{0xe0L, 0xe0L, -1, 0xe0L, 0xe0L, -1},
		{-1, -1, -1, -1, -1, 0x60L},
	};
	/** Sample rate bits: 0x100000 44.1 kHz .. 0x8000000 384 kHz, bit 31 auto rate */
	private static final int[][] RATES = {
		{0x83f00000, 0x83f00000, 0x80b00000, 0x83f00000, 0x83f00000, 0},
		{0x2b00000, 0x2b00000, 0, 0x2b00000, 0x2b00000, 0},
		{0, 0, 0, 0, 0, 0x300000},
	};
	/** Sample format bits: 2 16 bit, 0x100000 24 bit, 8 float */
	private static final int[] FORMATS = {0x10000a, 0xa, 2};

	private OutputInternalHelper() {
	}

	private static boolean supports(int pluginId, int device) {
		return pluginId > 0 && pluginId <= DEVICES.length && device >= 0 && device < 6 && (DEVICES[pluginId - 1] & (1 << device)) != 0;
	}

	/** @return the mask of supported devices, -1 for an unknown plugin */
	public static int getSupportedDevices(int pluginId) {
		return pluginId > 0 && pluginId <= DEVICES.length ? DEVICES[pluginId - 1] : -1;
	}

	/** @return the option bits of the plugin on the device, -1 when it has none */
	public static long getOpts(int pluginId, int device, byte[] settings) {
		return supports(pluginId, device) ? OPTS[pluginId - 1][device] : -1;
	}

	public static int rateMask(int pluginId, int device) {
		return supports(pluginId, device) ? RATES[pluginId - 1][device] : 0;
	}

	public static int formatMask(int pluginId, int device) {
		return supports(pluginId, device) ? FORMATS[pluginId - 1] : 0;
	}

	/** "44.1 kHz", or "-" for no rate */
	public static String rateLabel(Context context, int rate) {
		return rate <= 0 ? "-" : Utils.formatRate(rate, "-") + " " + context.getString(R.string.freq_khz);
	}
}
