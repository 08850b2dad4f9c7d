/*
 * Binds the UI theme settings screen to its XML resource, and through the nested indexer turns
 * each titled theme and the preference pages inside it into search index entries. The helper
 * reports ready at once and loads nothing. The indexer collects themes with PrefTreeBuilder, from
 * packages unless skipPackages is set, and flattens them. It then inserts one entry per titled
 * theme and calls addPageEntries, which recurses through the theme's items and extends the
 * breadcrumb and page action as it descends.
 */
package com.lanvobex.audioplayer.preference;

import common.PagePref;
import common.PrefGroup;
import common.PrefItem;
import common.PrefTreeBuilder;
import common.SearchIndexerBase;
import common.SkinInfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

final public class SettingsHelperUiTheme extends SettingsHelperBase {
	public SettingsHelperUiTheme(SettingsActivity activity, SettingsHost settingsHost, int settingsType) {
		super(activity, settingsHost, settingsType, R.xml.ui_theme_preference);
	}

	@Override
	public final boolean isSettingsReady() {
		// Returns true unconditionally, which matches loadPreferences having nothing to load.
		return true;
	}

	@Override
	protected final void loadPreferences() {
	}

	public static class SearchIndexer extends SearchIndexerBase {
		public SearchIndexer(final Context context) {
			super(context);
		}

		@Override
		public void indexXml(final XmlResourceParser parser, final String breadcrumbName, final String breadcrumbAction, final AttributeSet attrs, final String breadcrumb) throws XmlPullParserException, IOException {
			// 20 is only the initial capacity; the list grows if more themes are collected.
			final ArrayList<SkinInfo> themes = new ArrayList<SkinInfo>(20);
			final PrefTreeBuilder builder = new PrefTreeBuilder(context);
			if (!skipPackages) {
				final PackageManager pm = Utils.nonNull(context.getPackageManager());
				// The cast requires the application context to be a BasePowerWidgetApplication,
				// otherwise a ClassCastException is thrown.
				final int indexFlags = ((BasePowerWidgetApplication)context.getApplicationContext()).getIndexFlags();

				builder.collectPrefs(pm, Utils.nonNull(context.getApplicationInfo()), themes, indexFlags, 0);
			}
			builder.flatten(themes, 0);

			for (final SkinInfo theme : themes) {
				if (Utils.isNotEmpty((CharSequence)theme.title)) {
					final String themePageAction;
					// For example, a built-in theme with id 3 gives "ui_theme?theme_id=3", while
					// an external one with theme_pak "p" gives
					// "ui_theme_opts?theme_pak=p&theme_id=3".
					if (theme.isBuiltIn) {
						themePageAction = "ui_theme?theme_id=" + theme.themeId;
					} else {
						themePageAction = "ui_theme_opts?theme_pak=" + theme.themePak + "&theme_id=" + theme.themeId;
					}
					insertIndexEntry(themePageAction, breadcrumb, "", theme.title, theme.subtitle, 0);

					// With breadcrumb "B" and title "T", entries inside the theme get the
					// breadcrumb "B / T".
					addPageEntries(theme, breadcrumb + " / " + theme.title, themePageAction);
				}
			}
		}

		/**
		 * Walks a group depth-first. Page items add an entry keyed "_page" plus pageId and recurse
		 * with a longer breadcrumb and action. Plain groups recurse with the same breadcrumb and
		 * action. Other titled items add one entry keyed by prefKeyOf. In each case the entry's
		 * title is the item's summary, not its title.
		 */
		private void addPageEntries(final PrefGroup parent, final String breadcrumb, final String pageAction) {
			for (final PrefItem item : parent.items) {
				if (item instanceof PagePref) {
					final CharSequence summary = item.getSummary(context);
					// A page with an empty summary is skipped together with everything beneath it.
					if (!Utils.isEmpty(summary)) {
						final String title = summary.toString();

						insertIndexEntry(pageAction, breadcrumb, "_page" + ((PagePref)item).pageId, title, null, 0);

						final String themeParentBreadcrumb = breadcrumb + " / " + item.title;
						final String themeParentPageAction;
						// Nested pages extend an existing page path instead of adding the parameter again
						if (pageAction.indexOf("theme_page_path") == -1) {
							// For example, page 5 under "ui_theme?theme_id=3" gives
							// "...&theme_page_path=5", and page 7 nested inside it then gives
							// "...&theme_page_path=5/7".
							themeParentPageAction = pageAction + "&theme_page_path=" + ((PagePref)item).pageId;
						} else {
							themeParentPageAction = pageAction + "/" + ((PagePref)item).pageId;
						}
						addPageEntries((PrefGroup)item, themeParentBreadcrumb, themeParentPageAction);
					}
				} else if (item instanceof PrefGroup) {
					addPageEntries((PrefGroup)item, breadcrumb, pageAction);
				} else if (item != null && Utils.isNotEmpty((CharSequence)item.title)) {
					final CharSequence summary = item.getSummary(context);
					if (!Utils.isEmpty(summary)) {
						final String title = summary.toString();

						final String description;
						if (!shouldIndex(item.key)) {
							description = null;
						} else {
							// trimOrNull and the null default keep a missing description as null
							// rather than the string "null".
							description = Objects.toString(Utils.trimOrNull(item.getDescription(context)), null);
						}

						insertIndexEntry(pageAction, breadcrumb, Utils.prefKeyOf(item.prefId), title, description, 0);
					}
				}
			}
		}
	}
}
