package com.lanvobex.utils.vendor;

import android.os.Build;

/** Device quirks read from Build. */
public final class VendorQuirks {
	private VendorQuirks() {
	}

	/** Vendors whose quick-settings panels draw no tile subtitles. */
	public static boolean suppressSubtitle1 = isVendor("xiaomi");
	public static boolean suppressSubtitle2 = isVendor("huawei");
	public static boolean suppressSubtitle3 = isVendor("honor");

	private static boolean isVendor(String name) {
		return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
	}
}
