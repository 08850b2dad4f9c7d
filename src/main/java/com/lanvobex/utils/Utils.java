/*
 * Small static helpers for contexts, strings, rate formatting and closing, each working on its
 * arguments alone; the context lookups delegate to AUtils.findInContext.
 */
package com.lanvobex.utils;

import android.app.Activity;
import android.content.Context;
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

	/** @return the name in Unicode composed form (NFC) without surrounding blanks */
	public static String normalizeName(String name) {
		// NFC comes first, so a name typed with combining marks and one typed precomposed compare
		// equal after the trim.
		return Normalizer.normalize(name, Normalizer.Form.NFC).trim();
	}

	/** @return the colour the context's theme gives the attribute, or 0 when it gives none */
	public static int getThemeColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	public static void closeQuietly(Closeable closeable) {
		if(closeable != null) {
			// Only IOException is swallowed; a runtime exception from close still propagates, and
			// null is allowed.
			try {
				closeable.close();
			} catch(IOException ignored) {
			}
		}
	}

	/** @throws NullPointerException if value is null */
	public static <T> T nonNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence text) {
		return !isEmpty(text);
	}

	public static String emptyIfNull(String text) {
		return text != null ? text : "";
	}

	public static CharSequence emptyIfNullSequence(CharSequence text) {
		return text != null ? text : "";
	}

	public static boolean stringsEqual(String a, String b) {
		// Null-safe equality: two nulls are equal, while null and a string are not.
		return a == null ? b == null : a.equals(b);
	}

	/** @return whether a preference key is the wanted one */
	public static boolean keyMatches(String key, CharSequence wanted) {
		// contentEquals lets wanted be any CharSequence, such as a StringBuilder, and compares its
		// characters; null on either side gives false.
		return key != null && wanted != null && key.contentEquals(wanted);
	}

	/** @return the text without surrounding blanks, or null when nothing is left */
	public static CharSequence trimOrNull(CharSequence text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.toString().trim();
		// For example "  ab " gives "ab" and "   " gives null; a non-null result is always a
		// String.
		return trimmed.isEmpty() ? null : trimmed;
	}

	/** @return the search key of a skin preference, like "_page" + id for its pages */
	public static String prefKeyOf(int prefId) {
		// For example, 5 gives "_pref5".
		return "_pref" + prefId;
	}

	/** @return true when s holds more than blanks */
	public static boolean hasText(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static String format(String format, Object... args) {
		// Uses the default locale, so digits and separators follow the device's language.
		return String.format(format, args);
	}

	/** @return the value as text, or def when it is not positive */
	public static String orDefault(int value, String def) {
		// 0 and negative values both give def; for example, orDefault(0, "auto") gives "auto".
		return value > 0 ? Integer.toString(value) : def;
	}

	/** 44100 gives "44.1", 48000 "48"; def for no rate */
	public static String formatRate(int rate, String def) {
		if(rate <= 0) {
			return def;
		}
		// Only the hundreds digit of the remainder is kept: 44100 gives 44 and 100/100 = 1, so
		// "44.1"; 88200 gives "88.2", and 44150 also gives "44.1".
		return rate % 1000 == 0 ? Integer.toString(rate / 1000) : Integer.toString(rate / 1000) + "." + (rate % 1000) / 100;
	}
}
