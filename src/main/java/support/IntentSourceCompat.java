/*
 * Wraps the Intent identifier getter and setter of API 29; the identifier takes part in
 * filterEquals.
 */
package support;

import android.content.Intent;

/** Intent calls of API 29+. */
public final class IntentSourceCompat {
	private IntentSourceCompat() {
	}

	public static String getIdentifier(Intent intent) {
		return intent.getIdentifier();
	}

	public static void setIdentifier(Intent intent, String identifier) {
		intent.setIdentifier(identifier);
	}
}
