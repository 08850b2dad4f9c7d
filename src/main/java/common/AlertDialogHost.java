/*
 * Contract an activity implements so pseudo alert dialogs can reach their support object and the
 * launcher run before showing.
 */
package common;

/**
 * An Activity that can host pseudo alert dialogs: it owns the support that keeps the dialogs'
 * builders and sends them commands, and the launcher that show() prepares before starting one.
 */
public interface AlertDialogHost {
	AlertDialogSupport getAlertDialogSupport();
	DialogLauncher getDialogLauncher();
}
