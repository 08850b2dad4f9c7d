/*
 * Guards a launcher start. handle finishes the activity only when it was started with MAIN and
 * LAUNCHER and is not the root of its task.
 */
package support;

import android.app.Activity;
import android.content.Intent;

/**
 * The launcher's start check: a launcher start (MAIN / LAUNCHER) whose activity is not the root of its task
 * lands on top of the program's running task; the activity finishes, so that task shows as it was.
 */
public final class LaunchChecker {
	private LaunchChecker() {
	}

	/** @return true when the activity was finished */
	public static boolean handle(Activity activity) {
		Intent intent = activity.getIntent();
		// A null action fails the equals check. Any one failing condition returns false and leaves
		// the activity running.
		if (activity.isTaskRoot() || !Intent.ACTION_MAIN.equals(intent.getAction()) || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			return false;
		}
		activity.finish();
		return true;
	}
}
