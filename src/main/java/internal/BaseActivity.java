/*
 * Each activity builds an ActivityComponentHolder wrapped in a FragmentController as a field, so
 * its fragment manager exists before onCreate.
 */
package internal;

import android.app.Activity;

/** Base of the SDK's activities: hosts their fragments. */
public class BaseActivity extends Activity {
	public final FragmentController fragments = new FragmentController(new ActivityComponentHolder(this));

	/** Reaches the fragment host of the activity. */
	public static final class FragmentController {
		public final Object host;

		FragmentController(Object host) {
			this.host = host;
		}
	}
}
