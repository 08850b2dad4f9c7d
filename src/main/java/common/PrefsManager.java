/*
 * Opens the default preferences file by name and private mode to flush or preload it; defaultsFor
 * and sharedName supply the name and mode that both instance methods pass to getSharedPreferences.
 */
package common;

import android.content.Context;
import android.preference.PreferenceManager;

/** The "TypedPrefsManager" system service: the application's default preferences file. */
public class PrefsManager {
	private final Context context;

	public PrefsManager(Context context) {
		this.context = context;
	}

	/** @return the name of the preferences file that settings pages write */
	public static String defaultsFor(Context context) {
		return PreferenceManager.getDefaultSharedPreferencesName(context);
	}

	/** @return the mode that the preferences file is opened in: the same as mode() */
	public static int sharedName() {
		return mode();
	}

	/** @return the mode the app's prefs files are opened with */
	public static int mode() {
		return Context.MODE_PRIVATE;
	}

	/** Writes the preferences to disk now, pending apply() writes included. */
	public void flush() {
		// An empty edit committed synchronously makes the file get written on the calling thread,
		// and commit() blocks until the write finishes.
		context.getSharedPreferences(defaultsFor(context), sharedName()).edit().commit();
	}

	/** Returns once the default prefs are read from disk. */
	public void ensureLoaded() {
		// getAll() waits for the file's initial load, so the caller blocks until the preferences
		// are in memory.
		context.getSharedPreferences(defaultsFor(context), sharedName()).getAll();
	}
}
