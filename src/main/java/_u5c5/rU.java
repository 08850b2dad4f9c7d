package _u5c5;

import android.media.audiofx.AudioEffect;

/** Holds the audio effect that the native helper commands; null when there is none. */
public class rU {
	public AudioEffect _ׅ_3;
}
