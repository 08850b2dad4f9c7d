/*
 * Preference tree node that keeps its children in items, in insertion order.
 */
package common;

import java.util.ArrayList;

/** A preference tree item that holds other items. */
public class PrefGroup extends PrefItem {
	public final ArrayList<PrefItem> items = new ArrayList<>();
}
