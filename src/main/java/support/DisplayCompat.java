/*
 * Wraps Display.getRoundedCorner, which needs API 31, and reads only the top left corner.
 */
package support;

import android.view.Display;
import android.view.RoundedCorner;

/** Display calls of API 31+. */
public final class DisplayCompat {
	private DisplayCompat() {
	}

	/** @return the display's top left rounded corner, or null when the display has none */
	public static RoundedCorner getRoundedCorner(Display display) {
		return display.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
	}
}
