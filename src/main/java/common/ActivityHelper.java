/*
 * Stores an activity on a StateBus under R.id.activity, so any code that reads that bus state can
 * reach the activity.
 */
package common;

import android.app.Activity;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.StateBus;

public final class ActivityHelper {
	private ActivityHelper() {
	}

	/** Makes the activity the bus's current R.id.activity state, where other parts find it. */
	public static void bindState(Activity activity, StateBus bus) {
		bus.setState(R.id.activity, activity);
	}
}
