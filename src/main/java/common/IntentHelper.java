/*
 * Sets the caller's package on an intent, so it resolves only to components of that same package.
 */
package common;

import android.app.Activity;
import android.content.Intent;

public final class IntentHelper {
	private IntentHelper() {
	}

	/** Keeps an intent that the activity starts inside the activity's own package. */
	public static Intent prepare(Activity activity, Intent intent) {
		return intent.setPackage(activity.getPackageName());
	}
}
