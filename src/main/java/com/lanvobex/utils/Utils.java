package com.lanvobex.utils;

import android.app.Activity;
import android.content.Context;

public final class Utils {
	private Utils() {
	}

	/** @return the Activity that the context is or wraps, or null */
	public static Activity getHostActivity(Context context) {
		return AUtils.findInContext(context, Activity.class);
	}
}
