/*
 * Callback contract through which permission results reach the dialog's owner, along with the
 * pseudo dialog's own activity.
 */
package common;

import android.app.Activity;

/** Gets the results of permission requests that a pseudo alert dialog made. */
public interface ActivityPermissionListener {
	void onRequestPermissionsResult(Activity dialogActivity, int requestCode, String[] permissions, int[] grantResults);
}
