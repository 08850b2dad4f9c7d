// Stand-in for AndroidX's fragment manager, which is not to be had here: it runs the transactions on the
// platform's own fragment manager of the activity.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentTransaction;

/** The fragment manager of an activity, over the platform's own fragments. */
public final class FragmentManager {
	private final Activity activity;

	public FragmentManager(Activity activity) {
		this.activity = activity;
	}

	public FragmentTransaction beginTransaction() {
		// Unlike the AndroidX manager, which runs its own fragments and transactions, this hands
		// out a transaction of the platform fragment manager.
		return activity.getFragmentManager().beginTransaction();
	}
}
