/*
 * Pairs an activity's theme style id with the Theme object built from it; both are fixed at
 * construction.
 */
package support;

import android.content.res.Resources;

/** An activity's state with its theme: the theme's style id and the theme built from it. */
public class ThemedActivityState extends ActivityState {
	public final int themeId;
	public final Resources.Theme theme;

	public ThemedActivityState(int themeId, Resources.Theme theme) {
		this.themeId = themeId;
		this.theme = theme;
	}
}
