/*
 * Serves one table in peq.db through the ContentProvider methods. After every insert, update or
 * delete it sets the change state, even when no row changed. It also builds the bus subscriber
 * that turns a known-player switch message into an update through the content resolver, which
 * comes back into update here.
 */
package com.lanvobex.equalizer;

import common.AppModel;
import common.ChangeEvent;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBusHelper;

/**
 * The equalizer's data (authority: the package name + ".data"): the table peq_known_paks, one row
 * per player package that the engine has seen (pak, enabled, last_seen ms, name). A write sets a
 * new ChangeEvent as the state R.id.peq_known_paks_changed of the main state bus.
 */
public class PeqDataProvider extends ContentProvider {
	private SQLiteOpenHelper db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), "peq.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// pak is UNIQUE, which lets insert replace a package's row; enabled defaults to 1,
				// so a newly seen player starts enabled.
				db.execSQL("CREATE TABLE peq_known_paks (_id INTEGER PRIMARY KEY AUTOINCREMENT, pak TEXT NOT NULL UNIQUE,"
						+ " enabled INTEGER NOT NULL DEFAULT 1, last_seen INTEGER NOT NULL DEFAULT 0, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		// Only a URI whose last segment is the table name is served; anything else, including one
		// with a row id appended, throws.
		if (!"peq_known_paks".equals(uri.getLastPathSegment())) {
			throw new IllegalArgumentException("unknown uri=" + uri);
		}
		return "peq_known_paks";
	}

	/** Query parameters: "distinct" (true/false) and "limit" (most rows). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		qb.setDistinct(uri.getBooleanQueryParameter("distinct", false));
		// A missing limit parameter is null, which means no limit; distinct defaults to false.
		return qb.query(db.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
	}

	@Override
	public String getType(Uri uri) {
		// Always the directory type, since single-row URIs are not served.
		return "vnd.android.cursor.dir/" + table(uri);
	}

	/** A row of a package that is already in the table replaces it. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE deletes the row holding the same pak and inserts the new one. The new
		// row gets a new _id unless values give one, and columns left out take their defaults, not
		// the old values.
		long id = db.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		changed();
		// insertWithOnConflict gives -1 on failure, and then null is returned, though the change
		// state has already been set.
		return id >= 0 ? ContentUris.withAppendedId(uri, id) : null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		changed();
		return count;
	}

	/**
	 * @return the subscriber that stores a player's switch, which the known players page posts as
	 * R.id.peq_known_paks (arg1 = 1 or 0, obj = the package), in the enabled column of its row
	 */
	public static MsgBusSubscriber knownPakSwitchStore(Context context) {
		// The URI is worked out once, when the subscriber is made.
		Uri uri = new AppModel(context).uris.peqKnownPaksUri();
		return (bus, msg, arg1, arg2, obj) -> {
			if (msg == R.id.peq_known_paks) {
				ContentValues values = new ContentValues();
				// arg1 goes into enabled as given: 1 on, 0 off.
				values.put("enabled", arg1);
				context.getContentResolver().update(uri, values, "pak=?", new String[]{(String)obj});
			}
		};
	}

	private void changed() {
		Context context = getContext();
		StateBusHelper.fromContextMainThOrNoop(context, R.id.state_bus).setState(R.id.peq_known_paks_changed, new ChangeEvent());
	}
}
