package com.lanvobex.audioplayer.preference;

import shared.OutputActions;

/**
 * Confirmed action of the outputs-list reset: calls OutputActions.resetOutputs.
 */
final class SettingsHelperAudioOutputs$1$1 implements Runnable {
    private SettingsHelperAudioOutputs$1 parent;

    SettingsHelperAudioOutputs$1$1(SettingsHelperAudioOutputs$1 arg1) {
        parent = arg1;
    }

    @Override
    public final void run() {
        OutputActions action;
        action = new OutputActions(parent.outer.activity);
        action.resetOutputs();
    }
}
