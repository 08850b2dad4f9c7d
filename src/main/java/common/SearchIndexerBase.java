/*
 * indexXml walks the parser to the end of the document. It passes each start tag that has an
 * android key, a title resource and an accepted key to indexTag, which resolves the title for
 * insertIndexEntry. Every row lands in entries as ContentValues.
 */
package common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds the settings search entries of one page: by default one per keyed, titled preference of
 * the page's XML. entries holds them as pref_search rows.
 */
public class SearchIndexerBase {
	public final Context context;
	/** When set, other packages (skins, plugins) are not read. */
	public boolean skipPackages;
	public final ArrayList<ContentValues> entries = new ArrayList<>();

	public SearchIndexerBase(Context context) {
		this.context = context;
	}

	public void indexXml(XmlResourceParser parser, String breadcrumbName, String breadcrumbAction, AttributeSet attrs, String breadcrumb) throws XmlPullParserException, IOException {
		for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				// Both attributes use the android namespace; a tag without a title resource reads
				// 0 and is skipped.
				String key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
				int title = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
				if (key != null && title != 0 && shouldIndex(key)) {
					// The parser is passed as attrs, so indexTag reads the current tag; pageTitle
					// is null, so the breadcrumb labels the row.
					indexTag(breadcrumbAction, breadcrumb, parser, null, key, null, null, 0);
				}
			}
		}
	}

	/** Indexes one keyed preference of a page: its title (from attrs), under pageTitle when one is given. */
	public void indexTag(String pageUri, String breadcrumb, AttributeSet attrs, String pageTitle, String key, String summary, String entries, int icon) {
		int title = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
		// Key "gain" with no title resource gives the title "gain".
		insertIndexEntry(pageUri, pageTitle != null ? pageTitle : breadcrumb, key, title != 0 ? context.getText(title) : key, summary, icon);
	}

	/** @return false for keys that are no real preference (those starting with "_") */
	public boolean shouldIndex(String key) {
		// "_hidden" gives false, "bass" gives true and null gives false.
		return key != null && !key.startsWith("_");
	}

	public void insertIndexEntry(String pageUri, String breadcrumb, String key, CharSequence title, String summary, int icon) {
		ContentValues values = new ContentValues();
		values.put("pref_uri", pageUri);
		values.put("breadcrumb", breadcrumb);
		values.put("pref_key", key);
		// toString() keeps only the characters and drops any styling spans of the resolved text.
		values.put("title", title != null ? title.toString() : null);
		values.put("summary", summary);
		values.put("icon", icon);
		entries.add(values);
	}
}
