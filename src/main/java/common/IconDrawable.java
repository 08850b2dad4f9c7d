/*
 * Wraps an app icon drawable; DrawableWrapper forwards drawing and state to it.
 */
package common;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/** An application icon as a list row shows it. */
public class IconDrawable extends DrawableWrapper {
	public IconDrawable(Drawable icon) {
		super(icon);
	}
}
