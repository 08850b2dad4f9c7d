package com.lanvobex.audioplayer.preference;

import shared.OutputActions;

/**
 * Runs after the reset is confirmed and deletes the output of the plugin this page is bound to.
 */
final class SettingsHelperAudioOutput$1$1 implements Runnable {
    private SettingsHelperAudioOutput$1 parent;

    SettingsHelperAudioOutput$1$1(SettingsHelperAudioOutput$1 arg1) {
        parent = arg1;
    }

    @Override
    public final void run() {
        OutputActions action;
        action = new OutputActions(parent.outer.activity);
        action.deleteOutput(parent.info.uniq_name);
    }
}
