/*
 * Stand-in for the help pages, which live outside this program: it tells the user that help is
 * not available.
 */
package common;

import android.app.Activity;
import android.widget.Toast;

import com.lanvobex.equalizer.R;

public final class HelpLauncher {
	private HelpLauncher() {
	}

	public static void open(Activity activity) {
		Toast.makeText(activity, R.string.help_not_available, Toast.LENGTH_SHORT).show();
	}
}
