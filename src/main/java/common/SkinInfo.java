/*
 * Skin node that is also the root of its preference tree.
 */
package common;

/** A skin (UI theme) and its preference tree. */
public class SkinInfo extends PrefGroup {
	public String subtitle;
	public boolean isBuiltIn;
	public int themeId;
	public String themePak;
}
