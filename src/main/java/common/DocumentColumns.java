/*
 * Shared single-column projection for document provider queries, so index 0 of the cursor is the
 * display name.
 */
package common;

import android.provider.OpenableColumns;

/** Columns asked of a document provider. */
public final class DocumentColumns {
	/** Column 0 is the document's display name. */
	public static final String[] PROJECTION = { OpenableColumns.DISPLAY_NAME };

	private DocumentColumns() {
	}
}
