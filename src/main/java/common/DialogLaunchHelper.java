/*
 * Adds FLAG_ACTIVITY_NO_USER_ACTION to a dialog's intent, so starting the dialog does not trigger
 * the host's onUserLeaveHint callback.
 */
package common;

import android.app.Activity;
import android.content.Intent;

public final class DialogLaunchHelper {
	private DialogLaunchHelper() {
	}

	/**
	 * Prepares an intent that starts a dialog activity over the given host: the start is no
	 * user action, so the host does not take it for the user leaving it.
	 */
	public static void prepare(Activity host, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	}
}
