/*
 * Opens a dialog with a seek bar from 0 to max, set at the current value. On OK it asks the change
 * listener before keeping and persisting the new position.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/** A number from 0 to android:max (default 100) set with a seek bar; stored as an int. */
public class SeekbarPreference extends DialogPreference {
	private final int max;
	private int value;
	private SeekBar seekBar;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads max from the android namespace in the XML attributes, falling back to 100 when it
		// is absent.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int progress = seekBar.getProgress();
		// On cancel the old value stays and the listener is not asked.
		if(positiveResult && callChangeListener(progress)) {
			value = progress;
			persistInt(progress);
		}
	}
}
