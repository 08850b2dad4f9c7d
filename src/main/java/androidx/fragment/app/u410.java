package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentTransaction;

/** The fragment manager of an activity, over the platform's own fragments. */
public final class u410 {
	private final Activity activity;

	public u410(Activity activity) {
		this.activity = activity;
	}

	public FragmentTransaction beginTransaction() {
		return activity.getFragmentManager().beginTransaction();
	}
}
