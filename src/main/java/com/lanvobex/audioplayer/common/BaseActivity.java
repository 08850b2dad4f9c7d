/*
 * Gives each screen a kept copy of its theme. A non-zero setTheme applies that style and stores a
 * fresh theme built from it, while setTheme(0) reapplies the kept state through the subclass's
 * applyThemeFromState. It also keeps a weak reference to the last screen that marked itself.
 */
package com.lanvobex.audioplayer.common;

import android.app.Activity;
import android.content.res.Resources;

import java.lang.ref.WeakReference;

import support.ActivityState;
import support.ThemedActivityState;

/**
 * Base of the program's screens. The theme that setTheme gives (the manifest's, before onCreate) is kept in
 * activityState; setTheme(0) applies the kept theme through applyThemeFromState.
 */
public abstract class BaseActivity extends Activity {
	static WeakReference<Activity> lastStartedNonTempActivity;

	public int currentThemeId;
	public ActivityState activityState;

	public abstract void applyThemeFromState(ActivityState state, Resources.Theme theme);

	@Override
	public void setTheme(int resid) {
		if (resid != 0) {
			super.setTheme(resid);
			// A separate Theme holds only this style, so the kept state is not changed by later
			// edits to the activity's own theme.
			Resources.Theme theme = getResources().newTheme();
			theme.applyStyle(resid, true);
			activityState = new ThemedActivityState(resid, theme);
			return;
		}
		if (activityState == null) { // no theme was given: the current one
			Resources.Theme theme = getResources().newTheme();
			theme.setTo(getTheme());
			activityState = new ThemedActivityState(0, theme);
		}
		applyThemeFromState(activityState, getTheme());
	}

	public void setAsLastStartedNonTempActivity() {
		lastStartedNonTempActivity = new WeakReference<>(this);
	}

	/** No preference of the program holds an orientation, so the manifest's stays. */
	public void setOrientationFromPrefs() {
	}
}
