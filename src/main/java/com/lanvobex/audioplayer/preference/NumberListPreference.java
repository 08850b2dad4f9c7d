/*
 * Shows the labels as a single-choice dialog with the stored number checked. On a pick it asks the
 * change listener before keeping and persisting the matching number. The caller supplies values,
 * entries and the current value; entries[i] is the label of values[i].
 */
package com.lanvobex.audioplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/** A list of labelled numbers to pick one from; the pick is stored as an int. */
public class NumberListPreference extends DialogPreference {
	private int[] values = new int[0];
	private String[] entries = new String[0];
	private int value;

	public NumberListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValues(int[] values) {
		this.values = values;
	}

	public void setEntries(String[] entries) {
		this.entries = entries;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Stays -1, so nothing is checked, when value is not among values; if the value appears
		// more than once, the last match is checked.
		int checked = -1;
		for(int i = 0; i < values.length; i++) {
			if(values[i] == value) {
				checked = i;
			}
		}
		builder.setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(callChangeListener(values[which])) {
					value = values[which];
					persistInt(value);
				}
				dialog.dismiss();
			}
		});
		// Removes the OK button, since a tap on an item already picks and closes.
		builder.setPositiveButton(null, null);
	}
}
