/*
 * Opens rest.db through an SQLiteOpenHelper and serves two preset tables through the
 * ContentProvider methods. The table is the URI's last path segment, and tableOf rejects any other
 * name before any SQL runs. Callers' selections and arguments go to SQLite as given.
 */
package com.lanvobex.audioplayer.rest;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The app's presets: tables eq_presets and reverb_presets, each at content://<rest>/<table>. */
public class RestProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade: the tables are made only when the database file is
		// first created.
		helper = new SQLiteOpenHelper(getContext(), "rest.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE eq_presets (" +
						"_id INTEGER PRIMARY KEY," +
						"preset INTEGER," +
						"_data TEXT NOT NULL," +
						"name TEXT," +
						"bind_to_speaker INTEGER DEFAULT 0," +
						"bind_to_wired INTEGER DEFAULT 0," +
						"bind_to_bt INTEGER DEFAULT 0," +
						"bind_to_usb INTEGER DEFAULT 0," +
						"bind_to_other INTEGER DEFAULT 0," +
						"data_blob BLOB," +
						"parametric INTEGER DEFAULT 0," +
						"sort INTEGER DEFAULT 0" +
						")");
				db.execSQL("CREATE TABLE reverb_presets (" +
						"_id INTEGER PRIMARY KEY," +
						"_data TEXT NOT NULL," +
						"name TEXT" +
						")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Also used by insert, delete and update below.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return helper.getWritableDatabase();
	}

	private static String tableOf(Uri uri) {
		final String table = uri.getLastPathSegment();
		if("eq_presets".equals(table) || "reverb_presets".equals(table)) {
			return table;
		}
		throw new IllegalArgumentException("unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow throws on an SQL failure instead of returning -1, so the returned URI
		// always carries a real row id; for example .../eq_presets with id 7 gives
		// .../eq_presets/7.
		return ContentUris.withAppendedId(uri, getWritableDatabase().insertOrThrow(tableOf(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
	}
}
