/*
 * Finds objects of a wanted type in a context chain. findInContext walks the ContextWrapper base
 * contexts and then tries the application context. The other methods either build on it or resolve
 * theme attributes.
 */
package com.lanvobex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.TypedValue;

import com.lanvobex.app.base.BaseApplication;

public final class AUtils {
	private AUtils() {
	}

	/**
	 * @return the context itself, one of its base contexts, or the application context, whichever
	 * is first an instance of type; else null
	 */
	public static <T> T findInContext(Context context, Class<T> type) {
		// Each step moves to the base context while c is a ContextWrapper; the first context that
		// is not one ends the walk.
		for (Context c = context; c != null; c = c instanceof ContextWrapper ? ((ContextWrapper)c).getBaseContext() : null) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		// Tried last, after the whole chain; a null context gives null here, since
		// isInstance(null) is false.
		Context app = context != null ? context.getApplicationContext() : null;
		return type.isInstance(app) ? type.cast(app) : null;
	}

	/** @return the program's Application, or null when the context runs in another Application */
	public static android.app.Application getApp(Context context) {
		return findInContext(context, BaseApplication.class);
	}

	/** @return the style id that the theme's attr names, or 0 when the theme does not set it */
	public static int resolveStyleResId(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
}
