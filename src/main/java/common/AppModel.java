/*
 * Builds content uris for the program's data provider, whose authority is the package name plus
 * ".data".
 */
package common;

import android.content.Context;
import android.net.Uri;

/** Where the program's data lives. */
public class AppModel {
	public final Uris uris;

	public AppModel(Context context) {
		uris = new Uris(context.getPackageName() + ".data");
	}

	public static class Uris {
		private final String authority;

		Uris(String authority) {
			this.authority = authority;
		}

		/** @return the peq_known_paks table of PeqDataProvider */
		public Uri peqKnownPaksUri() {
			// For package p the uri has scheme content, authority p.data and the single path
			// segment peq_known_paks; every call builds a new Uri.
			return new Uri.Builder().scheme("content").authority(authority).appendPath("peq_known_paks").build();
		}
	}
}
