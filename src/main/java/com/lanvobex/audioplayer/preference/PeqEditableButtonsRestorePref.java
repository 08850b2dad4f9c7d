/*
 * Restores the equalizer button setup. The dialog uses fixed restore-eqbuttons strings. restore
 * resets five keyed preferences: the button set itself, plus the two-line and scroll options, each
 * in portrait and landscape. Keys that are missing from the map are skipped, so a partial map
 * resets only what it holds.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.equalizer.R;
import com.lanvobex.preference.fastprefs.FastPref;

import java.util.Map;

public final class PeqEditableButtonsRestorePref extends EditableButtonsRestorePrefBase {
	public final int restoreTitleRes;
	public final int restoreMsgRes;

	public PeqEditableButtonsRestorePref(Context context, AttributeSet attrs) {
		super(context, attrs);

		restoreTitleRes = R.string.restore_eqbuttons;
		restoreMsgRes = R.string.restore_eqbuttons_q;
	}

	@Override
	public int getDialogTitleRes() {
		return restoreTitleRes;
	}

	@Override
	public int getDialogMsgRes() {
		return restoreMsgRes;
	}

	@Override
	public void restore(Map<String, ? extends FastPref> prefsMap) {
		// Map.get gives null for an absent key. The check before each resetToDefault lets the
		// remaining keys still reset.
		FastPref pref = prefsMap.get("eq_buttons");
		if (pref != null) pref.resetToDefault();

		pref = prefsMap.get("eq_buttons_2lines_port");
		if (pref != null) pref.resetToDefault();

		pref = prefsMap.get("eq_buttons_2lines_land");
		if (pref != null) pref.resetToDefault();

		pref = prefsMap.get("eq_buttons_scroll_port");
		if (pref != null) pref.resetToDefault();

		pref = prefsMap.get("eq_buttons_scroll_land");
		if (pref != null) pref.resetToDefault();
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
}
