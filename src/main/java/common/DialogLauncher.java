/*
 * Hook the host runs just before it starts a dialog activity.
 */
package common;

/** Called by a dialog's show() right before the host starts the dialog activity. */
public interface DialogLauncher {
	void prepareShow();
}
