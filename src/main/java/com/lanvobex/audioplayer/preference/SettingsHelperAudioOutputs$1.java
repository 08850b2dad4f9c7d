package com.lanvobex.audioplayer.preference;

import android.preference.Preference;

import com.lanvobex.equalizer.R;

/**
 * Asks for confirmation before resetting outputs. Returning true marks the click as handled.
 */
final class SettingsHelperAudioOutputs$1 implements Preference.OnPreferenceClickListener {
    final SettingsHelperAudioOutputs outer;

    SettingsHelperAudioOutputs$1(SettingsHelperAudioOutputs arg2) {
        outer = arg2;
    }

    @Override
    public final boolean onPreferenceClick(Preference p1) {
        outer.showConfirmDialog(R.xml.preference_audio_outputs, R.string.reset_outputs_help, new SettingsHelperAudioOutputs$1$1(this), outer.settingChangedRunnable);
        return true;
    }
}
