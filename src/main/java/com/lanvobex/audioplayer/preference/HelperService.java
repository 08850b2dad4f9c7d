/*
 * Exports and imports the app's settings as a single document at a Uri chosen by the caller,
 * running each request on the IntentService worker thread. Export builds a temporary SQLite
 * database holding two preference files and the eq and reverb preset tables. It zips that
 * database, Base64-encodes the zip, passes the text through Sync and writes the result to the Uri.
 * Import reverses the path: it reads the text, passes it through Sync, Base64-decodes and unzips
 * it into a temporary database, then writes the preferences back and REPLACEs the presets into the
 * main database owned by RestProvider. Both paths report through a pseudo dialog on the current
 * activity or through a toast, and a successful import ends the process two seconds later.
 */
package com.lanvobex.audioplayer.preference;

import common.Authorities;
import common.DocumentColumns;
import common.FileNames;
import common.PrefsManager;
import common.SettingsDatabase;
import common.Threads;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.Sync;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.PseudoAlertDialogAPI;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;
import com.lanvobex.widget.base.PseudoAlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * IntentService delivers each queued intent to onHandleIntent one at a time on one worker thread,
 * so an export and an import sent to this service never run at the same time.
 */
public class HelperService extends IntentService {
	private static final String TAG = "HelperService";

	/**
	 * Built lazily from the package name of the first context passed in, then reused for every
	 * later call.
	 */
	private static ComponentName componentName;

	/**
	 * Set in onCreate, before any intent is handled; export reads the preset provider URIs from
	 * it, while the import helpers call Authorities.get again.
	 */
	private Authorities authorities;

	/**
	 * The name passed to the superclass becomes the name of the worker thread.
	 */
	public HelperService() {
		super(HelperService.class.getCanonicalName());
	}

	public static ComponentName componentName(Context context) {
		ComponentName res = componentName;
		if(res == null) {
			res = componentName = new ComponentName(context.getPackageName(), HelperService.class.getName());
		}
		return res;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		authorities = Authorities.get(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A request that arrives while the shared state bus has is_shutdown set is dropped without
		// any message to the user.
		final StateBus bus = ((StateBus.Owner)getApplication()).getStateBus(R.id.instance_state_bus);
		if(bus.getBooleanState(R.id.is_shutdown)) {
			Log.e(TAG, "skipping service run, device is shutting down");
			return;
		}
		final String action = intent.getAction();
		// When "ui" is absent or false, no progress is shown and a successful or failed export
		// ends silently, but showMessage still falls back to a toast for import results and for a
		// file that could not be opened.
		final boolean ui = intent.getBooleanExtra("ui", false);
		if("com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS".equals(action)) {
			final Uri uri = intent.getData();
			if(uri == null) return;
			String msg = null;
			String title = null;
			boolean ok = false;
			try {
				// Opens the destination for writing; a missing or refused document throws here and
				// is reported by the Throwable catch below.
				final ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "w");
				try {
					if(fd != null) {
						if(ui) showProgress();

						final BaseApplication app = Utils.getInstance(this, BaseApplication.class);
						// Temporary database for the export, zipped into the destination afterwards
						final File tmpFile = getDatabasePath("settings-export");
						// A leftover export file from an earlier run is removed so
						// SettingsDatabase.open starts from an empty file.
						if(tmpFile.exists()) {
							//noinspection ResultOfMethodCallIgnored
							tmpFile.delete();
						}

						SQLiteDatabase db = null;

						try {
							db = SettingsDatabase.open(this, tmpFile.getAbsolutePath());

							{
								final Cursor c = db.rawQuery("PRAGMA journal_mode=memory;", null);
								if(c != null) c.close();
							}

							db.beginTransaction();
							{
								// setVersion stores the settings version in the database header
								// (SQLite user_version), inside its own committed transaction.
								db.setVersion(BaseApplication.settingsVersion(app));
								db.setTransactionSuccessful();
							}
							db.endTransaction();

							db.beginTransaction();
							try {
								{
									// Dropping first guarantees the table has exactly these
									// columns and no rows, whatever SettingsDatabase.open left in
									// the file.
									db.execSQL("DROP TABLE IF EXISTS " + "prefs");
									// The file column tells the two preference sources apart: 1
									// for the default preferences and 2 for the "eq" file, matched
									// by importPrefs through WHERE file=?.
									db.execSQL("CREATE TABLE IF NOT EXISTS " + "prefs" + " (" +
											"_id INTEGER PRIMARY KEY, " +
											"file INTEGER," +
											"name TEXT, " +
											"type TEXT," +
											"value TEXT" +
											")");
								}

								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}

							{
								((PrefsManager)getApplicationContext().getSystemService("TypedPrefsManager"))
										.ensureLoaded();
								// The typed preferences manager is asked to finish loading before
								// either getAll snapshot is taken inside exportPrefs.
								exportPrefs(db, 1, app.defaultPrefs);
								exportPrefs(db, 2, getSharedPreferences("eq", PrefsManager.mode()));
							}

							// Eq presets
							db.beginTransaction();
							try {
								{
									db.execSQL("DROP TABLE IF EXISTS " + "eq_presets");
									// Unlike the main table, this schema folds the five bind_to_*
									// columns into one bind_flags bit field, which importEqPresets
									// unpacks again.
									db.execSQL("CREATE TABLE IF NOT EXISTS " + "eq_presets" + " (" +
											"_id INTEGER PRIMARY KEY," +
											"preset INTEGER," +
											"_data TEXT NOT NULL," +
											"name TEXT," +
											"bind_flags INTEGER DEFAULT 0," +
											"data_blob BLOB," +
											"parametric INTEGER DEFAULT 0," +
											"sort INTEGER DEFAULT 0" +
											")");

									db.setTransactionSuccessful();
								}
							} finally {
								db.endTransaction();
							}
							// Compiled once and reused for every row; clearBindings at the start
							// of each row keeps values from a previous row from leaking into the
							// next.
							final SQLiteStatement st = db.compileStatement("INSERT INTO " + "eq_presets" +
									"(_id, preset, _data, name, bind_flags, data_blob, parametric, sort)" +
									"VALUES" +
									"(?, ?, ?, ?, ?, ?, ?, ?)");
							int presetsCnt = 0;
							db.beginTransaction();
							try {
								{
									// Copy from settings db
									Cursor c = getContentResolver()
											.query(authorities.eqPresets.uri, new String[]{
														"_id",
														"preset",
														"_data",
														"name",
														"bind_to_speaker",
														"bind_to_wired",
														"bind_to_bt",
														"bind_to_usb",
														"bind_to_other",
														"data_blob",
														"parametric",
														"sort"
												},
												// Selection
												null,
												// SelectionArgs
												null,
												// Sort
												"_id");
									if(c != null) {
										while(c.moveToNext()) {
											st.clearBindings();
											st.bindLong(1, c.getLong(0));
											// A NULL preset number stays NULL rather than becoming
											// 0, which importEqPresets relies on.
											if(c.isNull(1)) {
												st.bindNull(2);
											} else {
												st.bindLong(2, c.getInt(1));
											}
											{
												final String s = c.getString(2);
												if(s == null) st.bindNull(3); else st.bindString(3, s);
											}
											{
												final String s = c.getString(3);
												if(s == null) st.bindNull(4); else st.bindString(4, s);
											}
											int flags = 0;
											// Bits are speaker 0x1, wired 0x2, bt 0x4, usb 0x8 and
											// other 0x10; for example a preset bound to wired and
											// bt gives 0x2 | 0x4 = 6.
											flags |= (c.getInt(4) != 0 ? 0x1 : 0);
											flags |= (c.getInt(5) != 0 ? 0x2 : 0);
											flags |= (c.getInt(6) != 0 ? 0x4 : 0);
											flags |= (c.getInt(7) != 0 ? 0x8 : 0);
											flags |= (c.getInt(8) != 0 ? 0x10 : 0);
											st.bindLong(5, flags);

											final byte[] bytes = c.getBlob(9);
											if(bytes != null) st.bindBlob(6, bytes);
											else st.bindNull(6);

											st.bindLong(7, c.getInt(10));
											st.bindLong(8, c.getInt(11));

											// executeInsert returns -1 when the row is not
											// inserted, so only successful rows are counted.
											if(st.executeInsert() >= 0) presetsCnt++;
										}
										c.close();
									}

									db.setTransactionSuccessful();
									st.close();
								}
							} finally {
								db.endTransaction();
							}
							Log.w(TAG, "Exported Eq presets=" + presetsCnt);

							// Reverb presets
							db.beginTransaction();
							try {
								{
									db.execSQL("DROP TABLE IF EXISTS " + "reverb_presets");
									// Reverb presets keep the same three column names as the main
									// table, so no conversion is needed in either direction.
									db.execSQL("CREATE TABLE IF NOT EXISTS " + "reverb_presets" + " (" +
											"_id INTEGER PRIMARY KEY," +
											"_data TEXT NOT NULL," +
											"name TEXT" +
											")");

									db.setTransactionSuccessful();
								}
							} finally {
								db.endTransaction();
							}
							final SQLiteStatement rst = db.compileStatement("INSERT INTO " + "reverb_presets" +
									"(_id, _data, name)" +
									"VALUES" +
									"(?, ?, ?)");
							int rpresetsCnt = 0;
							db.beginTransaction();
							try {
								{
									// Copy from settings db
									final Cursor c = getContentResolver()
											.query(authorities.reverbPresets.uri, new String[]{
														"_id",
														"_data",
														"name"
												},
												// Selection
												null,
												// SelectionArgs
												null,
												// Sort
												"_id");
									if(c != null) {
										while(c.moveToNext()) {
											rst.clearBindings();
											rst.bindLong(1, c.getLong(0));
											{
												final String s = c.getString(1);
												if(s == null) rst.bindNull(2); else rst.bindString(2, s);
											}
											{
												final String s = c.getString(2);
												if(s == null) rst.bindNull(3); else rst.bindString(3, s);
											}

											if(rst.executeInsert() >= 0) rpresetsCnt++;
										}
										c.close();
									}

									db.setTransactionSuccessful();
									rst.close();
								}
							} finally {
								db.endTransaction();
							}
							Log.w(TAG, "Exported Reverb presets=" + rpresetsCnt);

							{ // Defragment the file
								try {
									// VACUUM has to run outside a transaction; it only compacts
									// the file, so a failure is logged and the export goes on.
									db.execSQL("VACUUM");
								} catch(SQLiteException e) {
									Log.e(TAG, "", e);
								}
							}

							{ // Close db
								// The database is closed before zipping so every page is on disk,
								// and nulling it stops the finally block from closing it a second
								// time.
								db.close();
								db = null;
							}

							// Zip
							String zip = null;
							final String path = tmpFile.getAbsolutePath();
							{
								final ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// The resulting zip holds one entry named after the last path
								// segment of the temporary file.
								zipFiles(new String[]{path}, baos);
								final byte[] bytes = baos.toByteArray();
								// NO_WRAP gives a single line with no newlines, which unzipToFile
								// reads back as one string.
								final String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

								// Sync is used only through static calls; holding the Sync.class
								// lock keeps this start, write, read, end sequence from
								// interleaving with the one in unzipToFile. The text returned by
								// read, not the Base64 text itself, is what gets written to the
								// document.
								synchronized(Sync.class) {
									Sync.start("eS");
									Sync.write(encoded, 1);
									zip = Sync.read(-1);
									Sync.end(1);
								}
							}

							// Save to Uri from SAF
							if(zip != null) {
								FileWriter fw = null;
								try {
									// FileWriter encodes with the platform default charset, and
									// unzipToFile decodes with Charset.defaultCharset() to match.
									fw = new FileWriter(fd.getFileDescriptor());
									fw.write(zip);
									// Closing inside the try flushes the writer; nulling it tells
									// the finally block that no second close is needed.
									fw.close();
									fw = null;
								} finally {
									if(fw != null) {
										try {
											fw.close();
										} catch(IOException e) {
											Log.e(TAG, "", e);
										}
									}
								}
							}

							// Delete temp file
							//noinspection ResultOfMethodCallIgnored
							tmpFile.delete();

							// Reached only after every step above has succeeded, so the success
							// message is shown only for a completed export.
							ok = true;
						} finally {
							// The database is still open here only when an exception was thrown
							// before the close step above.
							if(db != null && db.isOpen()) {
								db.close();
							}
						}
					} else {
						// This message is shown even when ui is false, because showMessage falls
						// back to a toast.
						showMessage(ui, getString(R.string.file_open_failed), displayPath(uri), false);
						return;
					}
				} finally {
					// The descriptor is closed on every path out of the block, including the early
					// return.
					if(fd != null) fd.close();
				}
			} catch(Throwable e) {
				Log.e(TAG, "", e);
				// For a failed export the generic error becomes the title and the exception
				// message the body; a null message leaves the title shown alone.
				title = getString(R.string.generic_error, "");
				msg = e.getMessage();
			}
			// A silent export shows nothing on success or failure; with ui set, success names the
			// written document in the body.
			if(!ui) return;
			if(title == null) {
				title = getString(R.string.settings_exported, "");
				msg = displayPath(uri);
			}
			showMessage(ui, title, msg, ok);
		} else if("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS".equals(action)) {
			Uri uri = intent.getData();
			if(uri == null) return;

			String msg = null;
			String title = null;
			boolean ok = false;

			SQLiteDatabase db = null;
			// Unlike export, progress is shown before the document is opened, so a failed open
			// replaces the progress view with the error.
			if(ui) showProgress();
			try {
				final ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
				try {
					if(fd != null) {
						// The decoded database is written to this fixed path and deleted again
						// once its contents are merged.
						final File tmpFile = getDatabasePath("settings-import");
						if(tmpFile.exists()) {
							//noinspection ResultOfMethodCallIgnored
							tmpFile.delete();
						}

						{
							final MsgBus msgBus = MsgBusHelper.fromContext(this, R.id.instance_msg_bus);
							// The same message is posted again after the merge below.
							if(msgBus != null) msgBus.post(R.id.msg_delete_settings_db, 0, 0, null);
						}

						final BaseApplication app = Utils.getInstance(this, BaseApplication.class);

						// Fills tmpFile with the unzipped database; an unreadable or too short
						// document throws here and reaches the catch below with its message as the
						// title.
						unzipToFile(fd, tmpFile);

						db = SettingsDatabase.open(app, tmpFile.getAbsolutePath());

						final Cursor c = db.rawQuery("PRAGMA journal_mode=memory;", null);
						if(c != null) c.close();

						// Preferences
						{
							((PrefsManager)getApplicationContext().getSystemService("TypedPrefsManager"))
									.ensureLoaded();
							// Each call copies only the rows whose file column matches, merging
							// them into the live preference files.
							importPrefs(db, 1, app.defaultPrefs);
							importPrefs(db, 2, getSharedPreferences("eq", PrefsManager.mode()));
						}

						// Presets
						{
							// Each merge commits its own transaction in the main database, so eq
							// presets already merged stay in place if a later step fails.
							importEqPresets(db);
							importReverbPresets(db);
						}

						// Close db and restart
						{
							// The temporary database is closed and removed before the delayed exit
							// is scheduled.
							db.close(); db = null;
							//noinspection ResultOfMethodCallIgnored
							tmpFile.delete();

							final MsgBus msgBus = MsgBusHelper.fromContextOrNoop(this, R.id.instance_msg_bus);
							msgBus.post(R.id.msg_delete_settings_db, 0, 0, null);

							// The process exits 2000 ms after the merge. The result message is
							// posted before that, within the same delay as its 2000 ms
							// toast.
							new Handler(Looper.getMainLooper()).postDelayed(
									new Runnable() {  @Override public void run() {
										// Exit the process after the import
										System.exit(0);
									}}, 2000);
						}

						// Set only after the merge and the exit scheduling have both run without
						// throwing.
						ok = true;
					} else {
						showMessage(ui, getString(R.string.file_open_failed), displayPath(uri), false);
						return;
					}
				} finally {
					if(fd != null) fd.close();
				}
			} catch(Throwable e) {
				// On failure the exception message, or the generic error for an exception without one,
				// becomes the title and the document name becomes the body.
				Log.e(TAG, String.valueOf(e.getMessage()));
				title = e.getMessage() != null ? e.getMessage() : getString(R.string.generic_error, "");
				msg = displayPath(uri);
			} finally {
				// Closes the temporary database only when an exception left it open after
				// SettingsDatabase.open.
				if(db != null && db.isOpen()) {
					db.close();
				}
			}
			// A successful import has no body, so the toast or dialog shows only the title.
			if(title == null) {
				title = getString(R.string.settings_imported);
			}
			showMessage(ui, title, msg, ok);
		}
	}

	/** Probe name assuming file or document provider, otherwise if neither works return full url string */
	private String displayPath(Uri uri) {
		// Tries three sources in turn, keeping the first non-null name: the path of a file Uri,
		// the first column returned by a provider query with DocumentColumns.PROJECTION, then the
		// decoded document id. If none yields a name, the full Uri string is used.
		String name = null;
		try {
			// Probe for file first
			if("file".equals(uri.getScheme())) {
				name = FileNames.nameOf(uri.getPath());
			}
			if(null == name) {
				// Probe for SAF document after
				final Cursor cursor = getContentResolver().query(uri, DocumentColumns.PROJECTION, null, null, null);
				try {
					if(cursor != null && cursor.moveToNext()) {
						name = cursor.getString(0);
						// An empty display name from the provider is discarded, so the document id
						// is tried next.
						if(!Utils.isEmpty(name)) {
							return Utils.normalizeName(name);
						}
						name = null;
					}
				} finally {
					if(cursor != null) cursor.close();
				}
			}
			if(null == name) {
				// Try to get id and decoded id
				String id = DocumentsContract.getDocumentId(uri);
				if(!Utils.isEmpty(id)) name = FileNames.nameOf(Uri.decode(id));
			}
		} catch(Throwable e) {
			Log.e(TAG, "", e);
		}
		return Utils.normalizeName(null != name ? name : uri.toString());
	}

	private void showMessage(boolean ui, final String title, final String msg, boolean ok) {
		// With ui set and a pseudo dialog on the current activity, the result is shown there for
		// 2000 ms, uncoloured on success or in the theme's error colour on failure. Otherwise a
		// long toast is posted to the main thread, since the worker thread has no Looper to show
		// it.
		if(ui) {
			final StateBus bus = StateBusHelper.fromContextOrThrow(this, R.id.instance_state_bus);
			final Activity activity = (Activity)bus.getObjectState(R.id.activity);
			final PseudoAlertDialogAPI pseudoAlertDialog = PseudoAlertDialog.getPseudoAlertDialog(activity);
			if(pseudoAlertDialog != null) {
				final int color = ok ? 0 : Utils.getThemeColor(getApplicationContext(), R.attr.colorError);
				pseudoAlertDialog.toToast(color, title, msg, 2000);
				return;
			}
		}
		final BaseApplication app = Utils.getInstance(this, BaseApplication.class);
		Threads.instance.postOnMainThread(new Runnable() {  @Override public void run() {
			// The body is appended on a new line only when it is non-null.
			Toast.makeText(app, msg != null ? title+"\n"+msg : title, Toast.LENGTH_LONG).show();
		}});
	}

	private void showProgress() {
		// The activity is read from the state bus at call time, so the progress view goes to
		// whatever activity is registered then.
		final StateBus bus = StateBusHelper.fromContextOrThrow(this, R.id.instance_state_bus);
		final Activity activity = (Activity)bus.getObjectState(R.id.activity);
		final PseudoAlertDialogAPI pseudoAlertDialog = PseudoAlertDialog.getPseudoAlertDialog(activity);
		if(pseudoAlertDialog != null) {
			pseudoAlertDialog.toProgress(R.string.starting_up);
			// The worker thread pauses 250 ms after switching the dialog to progress, and only
			// when a dialog was found.
			SystemClock.sleep(250);
		}
	}

	private static void exportPrefs(SQLiteDatabase db, int file, SharedPreferences prefs) {
		// Locks the preferences object for the whole copy and writes every entry in one
		// transaction. Values land in a TEXT column, so SQLite stores numbers as text: Integer 7
		// becomes type "i" with "7", Boolean true becomes "b" with "1", and Float 0.5 becomes "f"
		// with "0.5".
		synchronized(prefs) {
			db.beginTransaction();
			try {
				final Map<String, ?> m = prefs.getAll();
				{
					final SQLiteStatement e = db.compileStatement("INSERT INTO " + "prefs" +
							"(file, name, type, value)" +
							"VALUES" +
							"(?, ?, ?, ?)");

					for(final String key : m.keySet()) {
						final Object val = m.get(key);
						e.clearBindings();
						e.bindLong(1, file);
						e.bindString(2, key);
						if(val instanceof String) {
							e.bindString(3, "s");
							e.bindString(4, (String)val);
						} else if(val instanceof Long) {
							e.bindString(3, "l");
							e.bindLong(4, (Long)val);
						} else if(val instanceof Integer) {
							e.bindString(3, "i");
							e.bindLong(4, (Integer)val);
						} else if(val instanceof Boolean) {
							e.bindString(3, "b");
							e.bindLong(4, ((Boolean)val) ? 1 : 0);
						} else if(val instanceof Float) {
							e.bindString(3, "f");
							e.bindDouble(4, ((Float)val));
						} else if(val == null) {
							e.bindString(3, "n");
							e.bindNull(4);
						} else {
							// The row is still inserted after this log, with type and value left
							// NULL by clearBindings, and importPrefs skips it as an empty type.
							Log.e(TAG, "Unsupported value key="+key+" type="+val.getClass()+" val="+val);
						}
						e.executeInsert();
					}
					// Commit happens only after all entries are inserted; an exception before this
					// point rolls the whole file back in endTransaction.
					db.setTransactionSuccessful();
					e.close();
				}
			} finally {
				db.endTransaction();
			}
		}
	}

	private static void zipFiles(String[] files, OutputStream os) throws IOException {
		// The zip stream writes into the caller's stream, and closing it in the finally block
		// finishes the archive and closes that stream as well.
		final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));
		try {
			final int BUFFER = 16384;
			byte data[] = new byte[BUFFER];
			for(int i = 0; i <= 0; i++) { // Only the first file is zipped
				final FileInputStream fis = new FileInputStream(files[0]);
				final BufferedInputStream origin = new BufferedInputStream(fis, BUFFER);
				try {
					// The entry name is the text after the last '/', so a path ending in
					// "/settings-export" yields the entry "settings-export".
					final ZipEntry entry = new ZipEntry(files[0].substring(files[0].lastIndexOf("/") + 1));
					zos.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						zos.write(data, 0, count);
					}
				} finally {
					// Closing the buffered stream also closes the FileInputStream it wraps.
					origin.close();
				}
			}
		} finally {
			zos.close();
		}
	}

	/** Reads the settings file from fd, decodes it and unzips its entries into destination, overwriting it */
	private void unzipToFile(ParcelFileDescriptor fd, File destination) throws Exception {
		// The whole document is read into memory as text with the platform default charset, in 8
		// KB chunks, until read returns no more characters.
		BufferedReader br = null;
		FileInputStream znis = null;
		String encoded = null;
		try {
			final FileDescriptor sourceFd = fd.getFileDescriptor();
			znis = new FileInputStream(sourceFd);
			try {
				br = new BufferedReader(new InputStreamReader(znis, Charset.defaultCharset()));

				final StringBuilder sb = new StringBuilder();
				char[] buff = new char[8 * 1024];
				int read;
				while ((read = br.read(buff, 0, buff.length)) > 0) {
					sb.append(buff, 0, read);
				}
				encoded = sb.toString();
				br.close();
				br = null;
			} finally {
				// n.b. in finally we'll close leftover streams, normal path expected to close streams
				if(br != null) {
					br.close();
				}
			}

			if(encoded != null) {
				final String zipEncoded; // Base64 encoded zip
				synchronized(Sync.class) {
					Sync.start("dS");
					Sync.write(encoded, 1);
					zipEncoded = Sync.read(-1);
					Sync.end(1);
				}
				// A result that is empty or shorter than 128 characters is rejected, and the
				// exception message built from the invalid_settings_file string becomes the
				// import's error title.
				if(Utils.isEmpty(zipEncoded) || zipEncoded.length() < 128) {
					throw new RuntimeException(getString(R.string.invalid_settings_file, zipEncoded));
				}
				// Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which
				// propagates to onHandleIntent.
				final byte[] bytes = Base64.decode(zipEncoded, 0);
				if(bytes == null) return;

				ZipInputStream zis = null;
				try {
					zis = new ZipInputStream(new ByteArrayInputStream(bytes)); // bytes into zip
					while (true) {
						ZipEntry ze = null;
						// Directory entries are skipped, and the method returns once no entries
						// remain, so an archive with no file entries leaves destination untouched.
						do {
							if((ze = zis.getNextEntry()) == null) return; // No more entries
						} while(ze.isDirectory());

						ze.getName();

						FileOutputStream dbfos = null; // Destination
						try {
							int read;
							// Opening without append truncates destination for each file entry, so
							// when an archive holds several entries only the last one remains.
							dbfos = new FileOutputStream(destination, false);

							// zis.read() returns -1 at the end of the current entry, not at the
							// end of the archive.
							while((read = zis.read()) != -1) {
								dbfos.write(read);
							}
							zis.closeEntry();

							dbfos.close();
							dbfos = null;
						} finally {
							if(dbfos != null) {
								dbfos.close();
							}
						}
					}
				} finally {
					if(zis != null) {
						zis.close();
					}
				}
			}
		} finally {
			if(znis != null) {
				znis.close();
			}
		}
	}

	private static void importPrefs(SQLiteDatabase db, int file, SharedPreferences prefs) {
		// Merges into the existing preferences: keys present in the export are overwritten, keys
		// absent from it are left alone, and every change is staged on one editor and written with
		// a single apply. Values come back as strings and are parsed by type code, so "7" under
		// "i" becomes putInt 7, and "b" is true only for "1".
		synchronized(prefs) {
			int cnt = 0; // Imported prefs count
			Cursor c = null;
			try {
				c = db.rawQuery("SELECT " +
						"name, type, value " +
						" FROM " + "prefs" +
						" WHERE file=?",
						new String[] {String.valueOf(file)});
				if(c != null) {
					final SharedPreferences.Editor editor = prefs.edit();
					while(c.moveToNext()) {
						final String key = c.getString(0);
						final String type = c.getString(1);
						final String val = c.getString(2);
						if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type)) {
							try {
								if("s".equals(type)) {
									editor.putString(key, val);
									cnt++;
								} else if("i".equals(type)) {
									// The value is parsed as a long and then narrowed, so a number
									// outside the int range keeps only its low 32 bits.
									editor.putInt(key, (int)Long.parseLong(val, 10));
									cnt++;
								} else if("l".equals(type)) {
									editor.putLong(key, Long.parseLong(val, 10));
									cnt++;
								} else if("f".equals(type)) {
									editor.putFloat(key, Float.parseFloat(val));
									cnt++;
								} else if("b".equals(type)) {
									editor.putBoolean(key, Long.parseLong(val, 10) == 1);
									cnt++;
								} else if("n".equals(type)) {
									// An exported null removes the key rather than storing a null
									// value.
									editor.remove(key);
									cnt++;
								} else {
									Log.e(TAG, "invalid type="+type+" for key="+key);
									// Unknown type codes are logged and not counted.
									continue;
								}
							} catch(Throwable e) {
								// A value that fails to parse skips only that key; the remaining
								// keys are still applied.
								Log.e(TAG, "failed to parse key="+key+" type="+type+" value="+val+" "+e.getMessage());
							}
						} else {
							Log.e(TAG, "skipping empty key="+key+" or type="+type);
						}
					}
					editor.apply();
					Log.w(TAG, "imported prefs="+cnt);
				}
			} finally {
				if(c != null) c.close();
			}
		}
	}

	/* Merge imported eq presets into the main db */
	private void importEqPresets(SQLiteDatabase db) {
		// The main database handle is taken from the in-process RestProvider, and the client is
		// released right away while the handle stays in use. REPLACE overwrites any main row with
		// the same _id and leaves the others untouched.
		final ContentProviderClient client = getContentResolver().acquireContentProviderClient(Authorities.get(this).rest);
		final SQLiteDatabase mainDb = ((RestProvider)client.getLocalContentProvider()).getWritableDatabase();
		client.release();
		if(mainDb == null) {
			Log.e(TAG, "no db", new Exception());
			return;
		}

		int count = 0;
		final SQLiteStatement estmt = mainDb.compileStatement("REPLACE INTO " +
				"eq_presets" +
				"(_id, preset, _data, name, bind_to_speaker, bind_to_wired, bind_to_bt, bind_to_usb, bind_to_other, " +
				"data_blob, parametric, sort)" +
				"VALUES" +
				"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

		final String[] bindArgs = new String[1];
		mainDb.beginTransaction();
		try {
			{
				Cursor c = null;
				try {
					// Only the first five columns come from this cursor; data_blob, parametric and
					// sort are fetched per row by _id in the query below.
					c = db.rawQuery("SELECT " +
									"_id, preset, _data, name, bind_flags" +
									" FROM " + "eq_presets",
							null);
					if(c != null) {
						while(c.moveToNext()) {
							estmt.clearBindings();

							long id = c.getLong(0);
							// A NULL preset becomes -1 here, and the preset binding below turns it back into NULL.
							int preset = c.isNull(1) ? -1 : c.getInt(1);

							estmt.bindLong(1, id);
							{
								final String s = c.getString(2);
								if(s == null) estmt.bindNull(3); else estmt.bindString(3, s);
							}
							{
								final String s = c.getString(3);
								if(s == null) estmt.bindNull(4); else estmt.bindString(4, s);

							}
							{
								final int bindFlags = c.getInt(4);
								// Unpacks the bits written at export; for example bind_flags 6
								// gives speaker 0, wired 1, bt 1, usb 0 and other 0.
								estmt.bindLong(5, (bindFlags & 1) != 0 ? 1 : 0);
								estmt.bindLong(6, (bindFlags & 2) != 0 ? 1 : 0);
								estmt.bindLong(7, (bindFlags & 4) != 0 ? 1 : 0);
								estmt.bindLong(8, (bindFlags & 8) != 0 ? 1 : 0);
								estmt.bindLong(9, (bindFlags & 16) != 0 ? 1 : 0);
							}
							// Expand
							{
								byte[] data = null;
								int parametric = 0;
								int sort = 0;
								Cursor ec = null;
								try {
									bindArgs[0] = String.valueOf(id);
									ec = db.rawQuery("SELECT data_blob, parametric, sort FROM eq_presets WHERE _id=?",
											bindArgs
									);
									try {
										if(ec != null && ec.moveToFirst()) {
											data = ec.getBlob(0);
											parametric = ec.getInt(1);
											sort = ec.getInt(2);
										}
									} finally {
										if(ec != null) ec.close();
									}
								} catch(Throwable e) {
									// Failures while reading the extra columns are ignored
								}
								// Missing extra columns leave data NULL and parametric and sort at
								// 0.
								if(data != null) {
									estmt.bindBlob(10, data);
								} else {
									estmt.bindNull(10);
									// A preset without a data blob whose preset number is 0 is
									// stored with a NULL preset. The preset binding below binds NULL for
									// any negative value.
									if(preset == 0) preset = -1;
								}
								estmt.bindLong(11, parametric);
								estmt.bindLong(12, sort);
							}

							if(preset >= 0) estmt.bindLong(2, preset); else estmt.bindNull(2);

							if(estmt.executeInsert() >= 0) count++;
						}
					}
					// Commits only when the whole loop finishes; an exception rolls back every eq
					// row in endTransaction and propagates to onHandleIntent.
					mainDb.setTransactionSuccessful();
				} finally {
					if(c != null) c.close();
				}
			}
		} finally {
			mainDb.endTransaction();
			Utils.closeQuietly(estmt);
		}

		Log.w(TAG, "Imported Eq presets="+count);
	}

	private void importReverbPresets(SQLiteDatabase db) {
		// Uses the same main-database lookup as importEqPresets, and REPLACE again overwrites rows
		// that share an _id.
		final ContentProviderClient client = getContentResolver().acquireContentProviderClient(Authorities.get(this).rest);
		final SQLiteDatabase mainDb = ((RestProvider)client.getLocalContentProvider()).getWritableDatabase();
		client.release();
		if(mainDb == null) {
			Log.e(TAG, "no db", new Exception());
			return;
		}

		int count = 0;
		final SQLiteStatement estmt = mainDb.compileStatement("REPLACE INTO " +
				"reverb_presets" +
				"(_id, _data, name)" +
				"VALUES" +
				"(?, ?, ?)");

		mainDb.beginTransaction();
		Cursor c = null;
		try {
			{
				try {
					c = db.rawQuery("SELECT " +
									"_id, _data, name" +
									" FROM " + "reverb_presets",
							null);
					if(c != null) {
						while(c.moveToNext()) {
							estmt.clearBindings();

							long id = c.getLong(0);

							estmt.bindLong(1, id);
							{
								final String s = c.getString(1);
								if(s == null) estmt.bindNull(2); else estmt.bindString(2, s);
							}
							{
								final String s = c.getString(2);
								if(s == null) estmt.bindNull(3); else estmt.bindString(3, s);

							}
							if(estmt.executeInsert() >= 0) count++;
						}
					}
					mainDb.setTransactionSuccessful();
				} catch(Exception e) {
					Log.e(TAG, "", e);
				}
			}
		} finally {
			mainDb.endTransaction();
			if(c != null) c.close();
			estmt.close();
		}

		Log.w(TAG, "Imported Reverb presets="+count);
	}
}
