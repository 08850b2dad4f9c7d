/*
 * Carrier for a dialog's multi-choice list: only items is fixed, and the optional arrays are set
 * afterwards.
 */
package common;

/** New multi-choice items for an open dialog; itemsResId, when not 0, gives the item texts. */
public class MultiChoiceItems {
	public final CharSequence[] items;
	public CharSequence[] hints;
	public int[] hintIcons;
	public boolean[] checked;
	public int[] itemIds;
	public int itemsResId;

	public MultiChoiceItems(CharSequence[] items) {
		this.items = items;
	}
}
