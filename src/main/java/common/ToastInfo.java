/*
 * Plain mutable carrier of a dialog's toast: icon, text, hint and duration.
 */
package common;

/** What a dialog shows when it turns into a toast; it closes after duration ms (none when negative). */
public class ToastInfo {
	/** The colour of the text, 0 for the default (HelperService gives its result's colour here). */
	public int icon;
	public String text;
	public String hintText;
	public int duration;
}
