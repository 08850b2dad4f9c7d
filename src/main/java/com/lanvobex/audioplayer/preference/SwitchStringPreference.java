/*
 * Replaces the boolean store of a switch: persistBoolean writes or removes a string under the key,
 * and the initial value is never read from storage.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * A switch that stores a string: switched on, its string value under its key; switched off, the key
 * is dropped if it held that value. Change listeners get the new checked state as a Boolean. The
 * owner sets the checked state; without a string value the switch stores nothing.
 */
public class SwitchStringPreference extends SwitchPreference {
	private String booleanStringValue;

	public SwitchStringPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBooleanStringValue(String value) {
		booleanStringValue = value;
	}

	/**
	 * Left empty, so the stored string never sets the checked state.
	 */
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	}

	@Override
	protected boolean persistBoolean(boolean value) {
		if(booleanStringValue == null) {
			return false;
		}
		if(value) {
			return persistString(booleanStringValue);
		}
		// Switching off removes the key only if it still holds this switch's string; otherwise, as
		// when another string is stored, nothing is written and false is returned.
		return booleanStringValue.equals(getPersistedString(null)) && persistString(null);
	}
}
