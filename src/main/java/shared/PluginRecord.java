/*
 * A mutable record of one plugin as the settings list shows it. The title and summary are resource
 * ids, resolved against a Context when asked for.
 */
package shared;

import android.content.Context;

/** A plugin as the settings list it: unique name, type flags, title and summary. */
public class PluginRecord {
	public String uniqName;
	public int flags;
	public int titleResId;
	public int summaryResId;
	public boolean hidden;
	public boolean builtIn;
	public boolean disabled;

	public String getTitle(Context context) {
		return context.getString(titleResId);
	}

	/** @return the summary, or null when the plugin has none */
	public String getSummary(Context context) {
		// 0 is never a valid resource id, so it marks a missing summary.
		return summaryResId != 0 ? context.getString(summaryResId) : null;
	}
}
