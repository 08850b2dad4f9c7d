/*
 * Loads the default preferences once per process by opening them in the single instance's
 * constructor; the instance holds nothing.
 */
package common;

import android.content.Context;
import android.preference.PreferenceManager;

/** The application's default preferences, opened (read from disk) once. */
public final class PrefsCache {
	private static PrefsCache instance;

	private PrefsCache(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized PrefsCache from(Context context) {
		if (instance == null) {
			// The application context is used, so the singleton keeps no activity alive.
			instance = new PrefsCache(context.getApplicationContext());
		}
		return instance;
	}
}
