/*
 * A single public field that holds an AudioEffect or null.
 */
package com.lanvobex.equalizer.eq;

import android.media.audiofx.AudioEffect;

/** Holds the audio effect that the native helper commands; null when there is none. */
public class EffectHolder {
	public AudioEffect effect;
}
