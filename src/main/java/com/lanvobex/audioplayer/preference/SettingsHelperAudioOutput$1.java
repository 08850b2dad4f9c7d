package com.lanvobex.audioplayer.preference;

import android.preference.Preference;

import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.equalizer.R;

/**
 * Restore defaults click. It asks for confirmation before deleting this plugin's output, and
 * returning true marks the click as handled.
 */
final class SettingsHelperAudioOutput$1 implements Preference.OnPreferenceClickListener {
    final SettingsHelperAudioOutput outer;
    final NativePluginInfo info;

    SettingsHelperAudioOutput$1(SettingsHelperAudioOutput settingsHelperAudioOutput, NativePluginInfo nativePluginInfo) {
        outer = settingsHelperAudioOutput;
        info = nativePluginInfo;
    }

    @Override
    public final boolean onPreferenceClick(Preference p1) {
        outer.showConfirmDialog(R.xml.preference_audio_output_opts, R.string.reset_output_help, new SettingsHelperAudioOutput$1$1(this), outer.settingChangedRunnable);
        return true;
    }
}
