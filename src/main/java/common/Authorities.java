/*
 * Creates one shared Authorities per process from the first context's package name, deriving the
 * REST authority and one uri for each of its two preset tables.
 */
package common;

import android.content.Context;
import android.net.Uri;

/** The authority of the app's RestProvider and the uris of its tables. */
public final class Authorities {
	/** A table of the provider, addressed by its uri. */
	public static final class Table {
		public final Uri uri;

		Table(String authority, String name) {
			// The uri has scheme content, the given authority and the table name as its only path
			// segment, for example eq_presets.
			uri = Uri.parse("content://" + authority + "/" + name);
		}
	}

	private static Authorities instance;

	public final String rest;
	public final Table eqPresets;
	public final Table reverbPresets;

	private Authorities(String packageName) {
		rest = packageName + ".rest";
		eqPresets = new Table(rest, "eq_presets");
		reverbPresets = new Table(rest, "reverb_presets");
	}

	/**
	 * Synchronized so that racing first calls build a single instance; later calls ignore their
	 * context, so the first caller's package name stays.
	 */
	public static synchronized Authorities get(Context context) {
		if(instance == null) {
			instance = new Authorities(context.getPackageName());
		}
		return instance;
	}
}
