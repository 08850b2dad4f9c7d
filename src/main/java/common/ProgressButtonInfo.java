/*
 * Immutable pair of resource ids, icon and text, for a dialog's progress button.
 */
package common;

/** Icon and text of the button that a dialog shows in its progress state. */
public class ProgressButtonInfo {
	public final int iconId;
	public final int textId;

	public ProgressButtonInfo(int iconId, int textId) {
		this.iconId = iconId;
		this.textId = textId;
	}
}
