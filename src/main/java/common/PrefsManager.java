package common;

import android.content.Context;

import com.lanvobex.app.base.BaseApplication;

/** The app's typed preferences, served as the "TypedPrefsManager" system service. */
public class PrefsManager {
	private final BaseApplication app;

	public PrefsManager(BaseApplication app) {
		this.app = app;
	}

	/** @return the mode the app's prefs files are opened with */
	public static int mode() {
		return Context.MODE_PRIVATE;
	}

	/** Returns once the default prefs are read from disk. */
	public void ensureLoaded() {
		app.defaultPrefs.getAll();
	}
}
