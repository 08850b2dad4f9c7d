/*
 * Callback contract that passes activity results, together with the dialog activity that received
 * them, to the dialog's owner.
 */
package common;

import android.app.Activity;
import android.content.Intent;

/** Gets the results of activities that a pseudo alert dialog started. */
public interface ActivityResultListener {
	void onActivityResult(Activity dialogActivity, int requestCode, int resultCode, Intent data);
}
