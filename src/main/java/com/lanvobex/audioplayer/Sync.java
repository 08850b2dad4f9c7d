/*
 * Keeps one run's operation and buffer in static fields, so only one run can be in progress at a
 * time. read needs start to have run, since input is null before start and after end.
 */
package com.lanvobex.audioplayer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The settings file's own encoding. A run is start(op), write(text, 1) as often as needed,
 * read(-1) for the result and end(1); callers hold the Sync.class lock for the whole run.
 * "eS" frames the text as the magic, the CRC-32 of the text in 8 hex digits, a newline and the
 * text; "dS" takes that frame back to the text and gives "" for any text "eS" did not make.
 */
public final class Sync {
	private static final String MAGIC = "LVXSETTINGS1:";

	private static String op;
	private static StringBuilder input;

	private Sync() {
	}

	public static synchronized void start(String operation) {
		op = operation;
		input = new StringBuilder();
	}

	public static synchronized void write(String text, int part) {
		input.append(text);
	}

	/** @return the whole result of the run (part -1) */
	public static synchronized String read(int part) {
		final String text = input.toString();
		if("eS".equals(op)) {
			return MAGIC + crcOf(text) + "\n" + text;
		}
		if("dS".equals(op)) {
			final String framed = text.trim();
			final int nl = framed.indexOf('\n');
			// With the 13-character magic and 8 hex digits, the newline must be at index 21; any
			// other position, such as a frame without a CRC, gives "".
			if(framed.startsWith(MAGIC) && nl == MAGIC.length() + 8) {
				final String body = framed.substring(nl + 1);
				if(framed.substring(MAGIC.length(), nl).equals(crcOf(body))) {
					return body;
				}
			}
			return "";
		}
		// Any operation other than the two gives null.
		return null;
	}

	public static synchronized void end(int part) {
		op = null;
		input = null;
	}

	private static String crcOf(String text) {
		final CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		// Zero-padded lower-case hex with the root locale, so the CRC text is always 8 characters;
		// for example 0x1f becomes "0000001f".
		return String.format(Locale.ROOT, "%08x", crc.getValue());
	}
}
