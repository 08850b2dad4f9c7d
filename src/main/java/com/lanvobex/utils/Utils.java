package com.lanvobex.utils;

public final class Utils {
	private Utils() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** @return true when s holds more than blanks */
	public static boolean hasText(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** @throws NullPointerException when o is null */
	public static <T> T requireNonNull(T o) {
		if(o == null) {
			throw new NullPointerException();
		}
		return o;
	}

	public static <T> T nonNull(T o) {
		return requireNonNull(o);
	}

	public static String format(String format, Object... args) {
		return String.format(format, args);
	}

	/** @return the value as text, or def when it is not positive */
	public static String orDefault(int value, String def) {
		return value > 0 ? Integer.toString(value) : def;
	}

	/** 44100 gives "44.1", 48000 "48"; def for no rate */
	public static String formatRate(int rate, String def) {
		if(rate <= 0) {
			return def;
		}
		return rate % 1000 == 0 ? Integer.toString(rate / 1000) : Integer.toString(rate / 1000) + "." + (rate % 1000) / 100;
	}
}
