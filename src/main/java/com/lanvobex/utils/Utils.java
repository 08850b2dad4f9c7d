package com.lanvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.IOException;
import java.text.Normalizer;

public final class Utils {
	private Utils() {
	}

	/** @return the Activity that the context is or wraps, or null */
	public static Activity getHostActivity(Context context) {
		return AUtils.findInContext(context, Activity.class);
	}

	/** @return the context, a base context of it or the application context that is of the type, or null */
	public static <T> T getInstance(Context context, Class<T> type) {
		return AUtils.findInContext(context, type);
	}

	public static boolean isEmpty(CharSequence text) {
		return TextUtils.isEmpty(text);
	}

	/** @return the name in Unicode composed form (NFC) without surrounding blanks */
	public static String normalizeName(String name) {
		return Normalizer.normalize(name, Normalizer.Form.NFC).trim();
	}

	/** @return the colour the context's theme gives the attribute, or 0 when it gives none */
	public static int getThemeColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	public static void closeQuietly(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(IOException ignored) {
			}
		}
	}
}
