package common;

/** What a dialog shows when it turns into a toast; it closes after duration ms (none when negative). */
public class ToastInfo {
	public int icon;
	public String text;
	public String hintText;
	public int duration;
}
