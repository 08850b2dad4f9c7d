/*
 * Preference group that opens on its own page, identified by pageId.
 */
package common;

/** A group of a skin's preferences shown as a page of its own. */
public class PagePref extends PrefGroup {
	public int pageId;
}
