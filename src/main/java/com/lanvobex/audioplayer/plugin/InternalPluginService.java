/*
 * Marks an app-provided plugin's Java side and declares the interface for a one-line settings
 * summary.
 */
package com.lanvobex.audioplayer.plugin;

import android.content.Context;

/** The Java side of a plugin that the app itself provides. */
public class InternalPluginService {
	/** A service that describes itself in a line for its settings page. */
	public interface SummaryProvider {
		String getSummary(Context context);
	}
}
