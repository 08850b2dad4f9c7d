/*
 * Takes the last slash- or dot-separated part of a name.
 */
package common;

public final class NameUtils {
	private NameUtils() {
	}

	/** "com.lanvobex.audioplayer/output.athd" gives "athd". */
	public static String shortName(String uniqName) {
		// With neither character present, max gives -1 and the whole name is returned.
		return uniqName.substring(Math.max(uniqName.lastIndexOf('/'), uniqName.lastIndexOf('.')) + 1);
	}
}
