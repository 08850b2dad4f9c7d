/*
 * Converts a settings uri into fragment arguments, all stored as strings.
 */
package common;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public final class SettingsArgs {
	private SettingsArgs() {
	}

	/**
	 * "settings/audio_dvc?no_backstack=1#dvc_bt_msg" gives target=audio_dvc, no_backstack=1 and
	 * hash=dvc_bt_msg: the page's last path segment, the query parameters and the fragment.
	 */
	public static Bundle fromUri(Uri uri) {
		Bundle args = new Bundle();
		List<String> segments = uri.getPathSegments();
		// A uri with no path segments puts no target.
		if(!segments.isEmpty()) {
			args.putString("target", segments.get(segments.size() - 1));
		}
		for(String name : uri.getQueryParameterNames()) {
			// When a parameter name repeats, getQueryParameter returns its first value, so that
			// value wins.
			args.putString(name, uri.getQueryParameter(name));
		}
		if(uri.getFragment() != null) {
			args.putString("hash", uri.getFragment());
		}
		return args;
	}
}
