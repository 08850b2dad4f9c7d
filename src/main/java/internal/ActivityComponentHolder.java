package internal;

import android.app.Activity;

import androidx.fragment.app.u410;

/** The fragment host of an activity: holds its fragment manager. */
public final class ActivityComponentHolder {
	public final u410 fragmentManager;

	public ActivityComponentHolder(Activity activity) {
		fragmentManager = new u410(activity);
	}
}
