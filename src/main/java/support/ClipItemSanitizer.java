/*
 * Inspects a single clip item. An item with html text, text links or an embedded intent only
 * produces a warning log, while any URI is collected into the sink.
 */
package support;

import android.content.ClipData;
import android.util.Log;

/** Checks one clip item of a launch intent (API 31+, where items may carry text links). */
public final class ClipItemSanitizer {
	private ClipItemSanitizer() {
	}

	/** Logs an item with html text, text links or an intent, and puts the item's URI into unsafeUris. */
	public static void check(int position, ClipData.Item item, ClipDataSink unsafeUris) {
		if (item.getHtmlText() != null || item.getTextLinks() != null || item.getIntent() != null) {
			Log.w("ClipItemSanitizer", "ClipData item at position " + position + " contains htmlText, textLinks or intent: " + item);
		}
		// This check is independent of the one above: a URI is collected whether or not the item
		// was logged.
		if (item.getUri() != null) {
			unsafeUris.add(item.getUri());
		}
	}
}
