/*
 * Each instance shows one settings page: onCreate picks the helper class and XML by the intent's
 * target, and the helper loads the preferences. The activity then forwards resume, stop, destroy
 * and activity results to that helper. Rows that name a page start a new instance with the row's
 * extras, so each page runs in its own activity. The settings and preference buses belong to this
 * activity alone, and any other bus id is looked up on the application.
 */
package com.lanvobex.audioplayer.preference;

import common.AlertDialogHost;
import common.AlertDialogSupport;
import common.DialogLauncher;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.lanvobex.equalizer.R;
import com.lanvobex.equalizer.preference.SettingsHelperPeqKnownPlayers;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHost;
import com.lanvobex.widget.base.AlertDialogSupportImpl;

import java.lang.ref.WeakReference;

/**
 * The settings screen: shows the page that the intent's "target" extra names (its other extras
 * are the page's arguments), and hosts the page's helper, its dialogs and the settings and
 * preference buses. Other bus ids are the application's.
 */
public class SettingsActivity extends PreferenceActivity implements SettingsHelperBase.SettingsHost, AlertDialogHost, MsgBusHost {
	/** The open page's helper (it stays alive through its subscription to settingsBus). */
	public WeakReference<SettingsHelperBase> helperRef;

	private final AlertDialogSupportImpl alertDialogSupport = new AlertDialogSupportImpl(this);
	private final MsgBus settingsBus = new MsgBus();
	private final MsgBus preferenceBus = new MsgBus();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// true, since no page is open yet to be closed.
		resetState(true);
	}

	/**
	 * Opens the page of the intent's target; an unknown target opens none. Unless this is the
	 * activity's first start (isAppInit), the open page is closed first.
	 */
	public void resetState(boolean isAppInit) {
		SettingsHelperBase helper = helper();
		// On a later reset the old page's helper is destroyed and its screen removed before the
		// new page is built, so two helpers never share the screen.
		if (!isAppInit && helper != null) {
			helper.onDestroySettings();
			setPreferenceScreen(null);
		}
		// Cleared before the switch, so a target that opens no page leaves no helper to get
		// lifecycle calls.
		helperRef = null;
		// emptyIfNull turns a missing target into "", which falls to default; a switch on a null
		// string would throw.
		switch (Utils.emptyIfNull(getIntent().getStringExtra("target"))) {
			case "ui_theme":
				helper = new SettingsHelperUiTheme(this, this, R.xml.ui_theme_preference);
				break;
			case "peq_known_player":
				helper = new SettingsHelperPeqKnownPlayers(this, this, R.xml.settings_peq_known_players);
				break;
			case "audio_outputs":
				helper = new SettingsHelperAudioOutputs(this, this, R.xml.preference_audio_outputs);
				break;
			case "audio_output":
				helper = new SettingsHelperAudioOutput(this, this, R.xml.preference_audio_output_opts);
				break;
			case "audio_output_device_opts":
				// The cc output has its own device options layout; any other uniqName, or none,
				// gets the common one.
				helper = new SettingsHelperAudioOutputDeviceOpts(this, this, "com.lanvobex.audioplayer/output.cc".equals(getIntent().getStringExtra("uniqName")) ? R.xml.pref_audio_device_opts_cc : R.xml.pref_audio_device_opts);
				break;
			default:
				return;
		}
		helper.loadPreferences();
		helper.onPostRefresh();
		helper.scheduleScrollToPending();
	}

	/** @return "settings/" and the target */
	public String getSettingsPath() {
		return "settings/" + getIntent().getStringExtra("target");
	}

	@Override
	public Bundle getArguments() {
		return getIntent().getExtras();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SettingsHelperBase helper = helper();
		if (helper != null) {
			// Runs after the list is bound to the screen (a message that the page's loading queued).
			helper.handler.post(helper::onResumeSettings);
		}
	}

	@Override
	protected void onStop() {
		SettingsHelperBase helper = helper();
		if (helper != null) {
			helper.onStopSettings();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SettingsHelperBase helper = helper();
		if (helper != null) {
			helper.onDestroySettings();
		}
		super.onDestroy();
	}

	/** A row that names a page host (Preference.setFragment) opens the page its extras name. */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.getFragment() != null) {
			// The new activity gets the row's extras as its intent extras, so the row's "target"
			// picks the page there; the row's fragment class is not used.
			startActivity(new Intent(this, SettingsActivity.class).putExtras(preference.getExtras()));
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SettingsHelperBase helper = helper();
		// The helper gets first claim on a result; the default handling runs only when there is no
		// helper or it returns false.
		if (helper == null || !helper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private SettingsHelperBase helper() {
		// Null both when no page is open and when the helper has been collected.
		return helperRef != null ? helperRef.get() : null;
	}

	@Override
	public MsgBus getMsgBus(int busId) {
		if (busId == R.id.settings_bus) {
			return settingsBus;
		}
		if (busId == R.id.preference_bus) {
			return preferenceBus;
		}
		// Every other id goes to the application, so pages share its buses such as msg_bus and
		// bus_ui.
		return ((MsgBusHost)getApplication()).getMsgBus(busId);
	}

	@Override
	public AlertDialogSupport getAlertDialogSupport() {
		return alertDialogSupport;
	}

	@Override
	public DialogLauncher getDialogLauncher() {
		return alertDialogSupport;
	}
}
