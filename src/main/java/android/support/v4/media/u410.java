package android.support.v4.media;

import android.util.Log;

/** Log and text helpers. */
public final class u410 {
	private u410() {
	}

	public static void o(String tag, String msg) {
		Log.w(tag, msg);
	}

	/** @return prefix followed by value */
	public static String Х(int value, String prefix) {
		return prefix + value;
	}
}
