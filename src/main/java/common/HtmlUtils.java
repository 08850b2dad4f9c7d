/*
 * Thin wrapper that passes HTML and flags straight to Html.fromHtml.
 */
package common;

import android.text.Html;

public final class HtmlUtils {
	private HtmlUtils() {
	}

	public static CharSequence fromHtml(String html, int flags) {
		return Html.fromHtml(html, flags);
	}
}
