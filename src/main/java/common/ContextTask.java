/*
 * Base for settings observers that do their work in onRun() on each inactive-to-active change;
 * release() only clears the flag.
 */
package common;

import android.content.Context;

/** A settings observer that runs onRun() each time it turns active. */
public abstract class ContextTask implements SettingsObserver {
	protected final Context context;
	private boolean active;

	public ContextTask(Context context) {
		this.context = context;
	}

	public abstract void onRun();

	@Override
	public void setActive(boolean active) {
		boolean wasActive = this.active;
		this.active = active;
		// Only a false-to-true change runs the task, so two setActive(true) calls in a row run
		// onRun() once.
		if (active && !wasActive) {
			onRun();
		}
	}

	@Override
	public void release() {
		active = false;
	}
}
