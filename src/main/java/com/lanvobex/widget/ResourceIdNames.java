/*
 * Turns a resource id into a readable name for messages, and falls back to hex when the id has no
 * entry.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;

/** Resource id helpers. */
public final class ResourceIdNames {
	private ResourceIdNames() {
	}

	/** @return the entry name of a resource id for messages, or the id in hex when it has none */
	public static String entryName(Context context, int id) {
		try {
			return context.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			// For example an id of 255 with no entry gives "0xff": toHexString writes lower case
			// and no leading zeros.
			return "0x" + Integer.toHexString(id);
		}
	}
}
