/*
 * Stand-in for the skin engine's reader of skin descriptions, which is not in this program (see
 * BaseThemeManager): no package describes skins to it, so it collects none.
 */
package common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class PrefTreeBuilder {
	public PrefTreeBuilder(Context context) {
	}

	/** Adds the skins that the package describes to out: none here. */
	public void collectPrefs(PackageManager pm, ApplicationInfo ai, ArrayList<SkinInfo> out, int flags, int depth) {
	}

	/** Moves nested skins of out[from..] to the list itself: with none collected there are none. */
	public void flatten(ArrayList<SkinInfo> out, int from) {
	}
}
