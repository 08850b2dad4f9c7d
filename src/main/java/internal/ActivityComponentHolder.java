/*
 * Creates one FragmentManager for the activity at construction and exposes it to the SDK's
 * fragment code.
 */
package internal;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/** The fragment host of an activity: holds its fragment manager. */
public final class ActivityComponentHolder {
	public final FragmentManager fragmentManager;

	public ActivityComponentHolder(Activity activity) {
		fragmentManager = new FragmentManager(activity);
	}
}
