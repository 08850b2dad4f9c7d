/*
 * Abstract settings row that asks for confirmation before restoring button setups. When it is
 * clicked and not locked, it shows a dialog with a Restore and a Cancel button. Subclasses supply
 * the dialog's title and message string ids, and implement restore to reset their own preferences
 * from a map keyed by preference name.
 */
package com.lanvobex.audioplayer.preference;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.audioplayer.list.ButtonClickListener;
import com.lanvobex.equalizer.R;
import com.lanvobex.preference.fastprefs.FastPref;
import com.lanvobex.widget.app.DialogHostActivity;
import com.lanvobex.widget.app.PseudoAlertDialog;

import java.util.Map;

/**
 * Base preference that asks for confirmation and then restores the default buttons
 */
public abstract class EditableButtonsRestorePrefBase extends RawTextPreference {
	public static final int DEFAULT_STATE = 0;
	
	public EditableButtonsRestorePrefBase(Context context, AttributeSet attrs) {
		super(context, attrs, true);
		 
		setRecycleEnabled(true);

		setOnPreferenceClickListener(new PrefClickListener(1));
	}
	
	@Override
	public void onActivityStart() {
		// no-op
	}

	@Override
	public void onActivityResume() {
		// no-op
	}

	@Override
	public void onActivityStop() {
		// no-op
	}

	@Override
	public final void onClick() {
		if (isLocked()) {
			return;
		}
		
		// The dialog can only be hosted by a DialogHostActivity. If the last started activity is
		// null or of another type, the click is dropped without any dialog.
		Activity activity = BaseActivity.getLastStartedNonTempActivity();
		if (activity instanceof DialogHostActivity) {
			new PseudoAlertDialog.Builder((DialogHostActivity)activity)
				.setTitle(getDialogTitleRes())
				 .setMessage(getDialogMsgRes())
				 .setDismissOnPositive(false)
				 .setPositiveButton(R.string.restore, new ButtonClickListener(2, this))
				 .setNegativeButton(R.string.cancel, null)
				 .show();
		}
	}

	public abstract int getDialogTitleRes();
	public abstract int getDialogMsgRes();
	
	/**
	 * Implementations look up keys in the map. A key that is absent yields null from get, and the
	 * shown subclasses skip it.
	 */
	public abstract void restore(Map<String, ? extends FastPref> prefsMap);
}
