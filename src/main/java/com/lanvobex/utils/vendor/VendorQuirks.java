/*
 * Holds three static flags about tile subtitles; each stays false until some caller assigns it.
 */
package com.lanvobex.utils.vendor;

/** Device quirks. The program names no vendor whose quick-settings panel lacks tile subtitles, so no flag is set. */
public final class VendorQuirks {
	private VendorQuirks() {
	}

	public static boolean suppressSubtitle1;
	public static boolean suppressSubtitle2;
	public static boolean suppressSubtitle3;
}
