/*
 * Opens or creates an SQLite file by absolute path, in private mode and with no cursor factory,
 * for settings export and import.
 */
package common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The temporary databases that settings are exported to and imported from. */
public final class SettingsDatabase {
	private SettingsDatabase() {
	}

	/** Opens the database file at the absolute path, creating it when missing. */
	public static SQLiteDatabase open(Context context, String path) {
		return context.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);
	}
}
