package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The application's default preferences, opened once. */
public final class PrefsCache {
	private static PrefsCache instance;

	public final SharedPreferences prefs;

	private PrefsCache(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized PrefsCache from(Context context) {
		if (instance == null) {
			instance = new PrefsCache(context.getApplicationContext());
		}
		return instance;
	}
}
