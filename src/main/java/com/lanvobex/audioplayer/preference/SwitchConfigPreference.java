/*
 * Stores the target in the extras and, unless it points at the current page, marks the row as a
 * page link with setFragment. That fragment then decides both whether a row tap toggles and
 * whether the switch takes its own taps.
 */
package com.lanvobex.audioplayer.preference;

import common.SettingsFragment;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch whose row also names a settings page (target) that configures the switched thing: a tap
 * on the row opens that page (SettingsActivity.onPreferenceTreeClick), a tap on the switch switches.
 * A row whose target is the page it stands on has no other page to open and stays a plain switch.
 */
public class SwitchConfigPreference extends SwitchStringPreference {
	public SwitchConfigPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keeps the target in the extras, under "target", like the other page links. */
	public void setTarget(String target) {
		getExtras().putString("target", target);
		Context context = getContext();
		// For example, on a screen opened with target "audio_outputs", setTarget("audio_outputs")
		// sets no fragment; any other target, or a context that is not an Activity, sets one.
		if(!(context instanceof Activity) || !target.equals(((Activity)context).getIntent().getStringExtra("target"))) {
			setFragment(SettingsFragment.class.getCanonicalName());
		}
	}

	@Override
	protected void onClick() {
		// When the row opens a page, a row tap must not also toggle the switch.
		if(getFragment() == null) {
			super.onClick();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View switchView = view.findViewById(android.R.id.switch_widget);
		if(switchView != null) {
			// Only a linked row needs its switch to take taps itself; without a link the row tap
			// toggles it through onClick.
			switchView.setClickable(getFragment() != null);
		}
	}
}
