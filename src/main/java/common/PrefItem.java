/*
 * Preference tree leaf; getSummary and getDescription return package-set fields unchanged and
 * ignore the context, so subclasses can override them.
 */
package common;

import android.content.Context;

/** An item of a skin's preference tree. */
public class PrefItem {
	public CharSequence title;
	public String key;
	public int prefId;
	CharSequence summary;
	CharSequence description;

	public CharSequence getSummary(Context context) {
		return summary;
	}

	public CharSequence getDescription(Context context) {
		return description;
	}
}
