/*
 * Lifecycle contract: the page toggles the active state and calls release when done.
 */
package common;

/** Something a settings page keeps active while it is shown. */
public interface SettingsObserver {
	void setActive(boolean active);

	void release();
}
