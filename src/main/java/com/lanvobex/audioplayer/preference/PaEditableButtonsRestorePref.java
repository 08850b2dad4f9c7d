/*
 * Restores the player button setup. The dialog uses fixed restore-player-buttons title and
 * question strings. restore resets eight keyed preferences: buttons, layout, small buttons and
 * lines, each in a portrait and a landscape variant. Each key is looked up and reset on its own,
 * so the lifecycle callbacks have nothing to do and stay empty.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.equalizer.R;
import com.lanvobex.preference.fastprefs.FastPref;

import java.util.Map;

public final class PaEditableButtonsRestorePref extends EditableButtonsRestorePrefBase {
	public final int restoreTitleRes;
	public final int restoreMsgRes;
	
	public PaEditableButtonsRestorePref(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set in the constructor rather than read from XML attributes, so both getters always
		// return these two ids.
		restoreTitleRes = R.string.restore_player_buttons;
		restoreMsgRes = R.string.restore_player_buttons_q;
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
		// A null check follows each lookup. A map that holds only some of the eight keys resets
		// those and skips the rest, without throwing.
		FastPref pref = prefsMap.get("sub_aa_buttons_port");
		if (pref != null) pref.resetToDefault();
		
		pref = prefsMap.get("sub_aa_buttons_land");
		if (pref != null) pref.resetToDefault();
		
		pref = prefsMap.get("sub_aa_buttons_layout_port");
		if (pref != null) pref.resetToDefault();
		
		pref = prefsMap.get("sub_aa_buttons_layout_land");
		if (pref != null) pref.resetToDefault();		

		pref = prefsMap.get("sub_aa_buttons_small_buttons_port");
		if (pref != null) pref.resetToDefault();		
		
		pref = prefsMap.get("sub_aa_buttons_small_buttons_land");
		if (pref != null) pref.resetToDefault();
		
		pref = prefsMap.get("sub_aa_buttons_lines_port");
		if (pref != null) pref.resetToDefault();
		
		pref = prefsMap.get("sub_aa_buttons_lines_land");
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
