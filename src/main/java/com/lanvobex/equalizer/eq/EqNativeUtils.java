/*
 * Declares native entry points that act on an effect passed as a plain Object and return int
 * results, plus a Java helper that routes a command through an EffectHolder's AudioEffect.
 */
package com.lanvobex.equalizer.eq;

import android.media.audiofx.AudioEffect;

public class EqNativeUtils {
	public static native int poke_fx(Object cls);
	public static native int setEnabled(Object cls, boolean state);
	public static native int setParameterDeferred(Object cls, byte[] data);
	public static native int setParameterCommit(Object cls);
	public static native int setParameter(Object cls, byte[] data);
	public static native int getParameter(Object cls, byte[] data, byte[] reply);
	public static native int command(Object cls, int cmd, byte[] data, byte[] reply);

	// Sends command 5 to the wrapped effect, or returns -1 when there is none
	public static int commandIfAvailable(EffectHolder fx, byte[] handshake, byte[] reply) {
		// Copying the field once means the null check and the call see the same reference; fx
		// itself must be non-null.
		AudioEffect effect = fx.effect;
		if( effect != null) return command(effect, 5, handshake, reply);
		else return -1;
	}

}
