/*
 * Resolves the authority of the app's RestProvider once, at construction, from Authorities; the
 * final field keeps that value afterwards.
 */
package support;

import android.content.Context;

import common.Authorities;

/** The Application's "RestLibrary" service: where the app's own content provider is. */
public class AppServiceManager {
	/** The authority of the app's RestProvider */
	public final String contentAuthority;

	public AppServiceManager(Context context) {
		contentAuthority = Authorities.get(context).rest;
	}
}
