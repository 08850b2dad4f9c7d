/*
 * Single shared poster to the main looper; the Handler is made on first post, under the instance
 * lock, so only one is created.
 */
package common;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the app's threads. */
public final class Threads {
	public static final Threads instance = new Threads();

	private Handler mainHandler;

	private Threads() {
	}

	public synchronized void postOnMainThread(Runnable runnable) {
		if(mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(runnable);
	}
}
