/*
 * Stand-in for the skin engine's theme manager, which is not in this program: it holds no theme,
 * so refresh() has nothing to reload and showStatus() nothing to show.
 */
package common;

import android.content.Context;

public class BaseThemeManager {
	private static final BaseThemeManager INSTANCE = new BaseThemeManager();

	public static BaseThemeManager get(Context context) {
		return INSTANCE;
	}

	public void refresh() {
	}

	public void showStatus() {
	}
}
