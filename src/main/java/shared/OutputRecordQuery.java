/*
 * Lists output plugins by asking the application-wide NativePluginManager, reached as a named
 * system service, to fill a fresh list with the plugins that match the given type flags.
 */
package shared;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.NativePluginManager;

import java.util.ArrayList;

public final class OutputRecordQuery {
	private OutputRecordQuery() {
	}

	/** @return the plugins whose type flags are one of types */
	public static ArrayList<PluginRecord> query(Context context, int[] types) {
		ArrayList<PluginRecord> list = new ArrayList<PluginRecord>();
		((NativePluginManager)context.getApplicationContext().getSystemService("__NativePluginManager")).collectPlugins(list, types);
		return list;
	}
}
