/*
 * Runs when this settings row is clicked and not locked. It sends a close-settings command on the
 * app command bus, then starts the preference's intent, limited to this app's package. Last, it
 * posts a delayed action on the main looper. The constructor reads a target id from styled
 * attributes and records the current layout mode. onClick compares that mode with the mode at
 * click time to choose the delay.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.PrefStyleable;
import com.lanvobex.audioplayer.common.PlayerSettings;
import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.AppSettingsLocator;
import com.lanvobex.widget.base.MainLooperScheduler;

public final class EditButtonsRedirPref extends RawTextPreference {
	public static final int DEFAULT_STATE = 0;

	public final int targetResId;

	/**
	 * Layout mode when this pref is created, compared in {@link #onClick()} to pick the delay
	 */
	public int savedLayout = -1;

	public EditButtonsRedirPref(Context context, AttributeSet attrs) {
		super(context, attrs, true);

		TypedArray a = context.obtainStyledAttributes(attrs, PrefStyleable.EDIT_BUTTONS_REDIR_PREF, 0, 0);
		// Reads attribute index 0. If the attribute is absent, R.id.sub_aa_buttons is used.
		targetResId = a.getResourceId(0, R.id.sub_aa_buttons);
		a.recycle();

		setRecycleEnabled(true);

		setOnPreferenceClickListener(new PrefClickListener(0));

		PlayerSettings s = (PlayerSettings) AppSettingsLocator.get(context);
		savedLayout = s.layoutMode;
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

		// fromContextOrThrow throws AssertionError when no bus, or only the NOOP bus, is found. In
		// that case the click fails before the intent is started.
		MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_app_cmd).send(this, R.id.cmd_app_close_settings, 0, 0, null);

		Intent prefIntent = getIntent();
		prefIntent.setPackage(getContext().getPackageName());
		getContext().startActivity(prefIntent);

		final androidx.activity.A action = new androidx.activity.A(24, this);

		PlayerSettings s = (PlayerSettings) AppSettingsLocator.get(getContext());
		int currentLayout = s.layoutMode;
		// Wait longer if the layout mode changed since this pref was created
		MainLooperScheduler.INSTANCE.postDelayed(action, savedLayout != currentLayout ? 500 : 150);
	}
}
