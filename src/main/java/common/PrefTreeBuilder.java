package common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Reads the skins that a package declares. Its meta-data "skins" names an XML resource of
 * &lt;skin title subtitle theme flags&gt; elements, which hold &lt;page id title summary&gt; groups,
 * &lt;pref key id title summary description&gt; items and nested &lt;skin&gt; variants.
 */
public class PrefTreeBuilder {
	private final Context context;

	public PrefTreeBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Adds the package's skins to out; a skin whose flags attribute is set and shares no bit with
	 * flags is left out. Skins of the program's own package are built-in.
	 */
	public void collectPrefs(PackageManager pm, ApplicationInfo ai, ArrayList<SkinInfo> out, int flags, int depth) {
		try {
			Bundle meta = pm.getApplicationInfo(ai.packageName, PackageManager.GET_META_DATA).metaData;
			int xml = meta != null ? meta.getInt("skins") : 0;
			if (xml == 0) {
				return;
			}
			Resources res = pm.getResourcesForApplication(ai);
			XmlResourceParser parser = res.getXml(xml);
			try {
				ArrayList<PrefGroup> open = new ArrayList<>();
				for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.END_TAG && !open.isEmpty()) {
						if (!"pref".equals(parser.getName())) {
							open.remove(open.size() - 1);
						}
						continue;
					}
					if (type != XmlPullParser.START_TAG || "skins".equals(parser.getName())) {
						continue;
					}
					PrefItem item;
					if ("skin".equals(parser.getName())) {
						SkinInfo skin = new SkinInfo();
						int skinFlags = parser.getAttributeIntValue(null, "flags", 0);
						skin.subtitle = text(res, parser, "subtitle") != null ? text(res, parser, "subtitle").toString() : null;
						skin.themeId = parser.getAttributeResourceValue(null, "theme", 0);
						skin.themePak = ai.packageName;
						skin.isBuiltIn = ai.packageName.equals(context.getPackageName());
						item = skin;
						if (open.isEmpty() && (skinFlags == 0 || (skinFlags & flags) != 0)) {
							out.add(skin);
						}
					} else if ("page".equals(parser.getName())) {
						PagePref page = new PagePref();
						page.pageId = parser.getAttributeIntValue(null, "id", 0);
						item = page;
					} else {
						item = new PrefItem();
						item.key = parser.getAttributeValue(null, "key");
						item.prefId = parser.getAttributeIntValue(null, "id", 0);
						item.description = text(res, parser, "description");
					}
					item.title = text(res, parser, "title");
					item.summary = text(res, parser, "summary");
					if (!open.isEmpty()) {
						open.get(open.size() - 1).items.add(item);
					}
					if (item instanceof PrefGroup) {
						open.add((PrefGroup)item);
					}
				}
			} finally {
				parser.close();
			}
		} catch (Exception e) {
			Log.e("PrefTreeBuilder", "", e);
		}
	}

	/** Moves the nested skin variants of out[from..] out of their parents, to the end of out. */
	public void flatten(ArrayList<SkinInfo> out, int from) {
		for (int i = from; i < out.size(); i++) {
			SkinInfo skin = out.get(i);
			for (int j = skin.items.size() - 1; j >= 0; j--) {
				if (skin.items.get(j) instanceof SkinInfo) {
					out.add((SkinInfo)skin.items.remove(j));
				}
			}
		}
	}

	private static CharSequence text(Resources res, XmlResourceParser parser, String name) {
		int id = parser.getAttributeResourceValue(null, name, 0);
		return id != 0 ? res.getText(id) : parser.getAttributeValue(null, name);
	}
}
