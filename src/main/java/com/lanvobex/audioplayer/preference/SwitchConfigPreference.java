package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;

/** A switch whose row also names a settings page (target) that configures the switched thing. */
public class SwitchConfigPreference extends SwitchStringPreference {
	public SwitchConfigPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keeps the target in the extras, under "target", like the other page links. */
	public void setTarget(String target) {
		getExtras().putString("target", target);
	}
}
