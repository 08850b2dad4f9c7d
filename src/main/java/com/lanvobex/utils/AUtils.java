package com.lanvobex.utils;

import android.content.Context;
import android.content.ContextWrapper;

public final class AUtils {
	private AUtils() {
	}

	/**
	 * @return the context itself, one of its base contexts, or the application context, whichever
	 * is first an instance of type; else null
	 */
	public static <T> T findInContext(Context context, Class<T> type) {
		for (Context c = context; c != null; c = c instanceof ContextWrapper ? ((ContextWrapper)c).getBaseContext() : null) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		Context app = context != null ? context.getApplicationContext() : null;
		return type.isInstance(app) ? type.cast(app) : null;
	}
}
