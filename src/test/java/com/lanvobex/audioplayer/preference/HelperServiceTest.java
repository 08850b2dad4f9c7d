/*
 * Runs HelperService's export and import of settings against a text file in the cache dir, and
 * checks what each one writes. The exported text decodes to a zip holding one SQLite database of
 * preferences and presets. Import restores the preferences, merges the presets, posts database
 * deletes and leaves a delayed exit scheduled. The ui extra chooses whether feedback goes to an
 * open dialog or to a toast.
 */
package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.Sync;
import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.base.AlertDialogActivity;
import com.lanvobex.widget.base.PseudoAlertDialog;

import common.Authorities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {
	private static final String EXPORT = "com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS";
	private static final String IMPORT = "com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS";

	private BaseApplication app;
	private Authorities authorities;
	private SharedPreferences eq;
	private File file;

	@Before
	public void setUp() {
		// Seeds one preference of each stored type in the default prefs, a preset name in the eq
		// file, two eq presets and one reverb preset. The eq presets differ: one has preset 3 and
		// a 3-byte blob, the other preset 0 and no blob. The presets go in through the app's
		// content provider.
		app = (BaseApplication)RuntimeEnvironment.getApplication();
		authorities = Authorities.get(app);
		eq = app.getSharedPreferences("eq", 0);
		file = new File(app.getCacheDir(), "settings.txt");
		// ts is 1L << 40 = 1099511627776, above the int range, so the export must keep it as a
		// long (type l).
		app.defaultPrefs.edit().putString("skin", "dark").putInt("bands", 10).putLong("ts", 1L << 40)
				.putFloat("gain", 0.5f).putBoolean("tile", true).apply();
		eq.edit().putString("preset", "Rock").apply();
		insertEq(1, 3, "Rock", new byte[]{1, 2, 3});
		insertEq(2, 0, "Flat", null);
		ContentValues reverb = new ContentValues();
		reverb.put("_id", 1);
		reverb.put("_data", "/r/hall");
		reverb.put("name", "Hall");
		app.getContentResolver().insert(authorities.reverbPresets.uri, reverb);
	}

	/**
	 * Every row binds speaker and bt but leaves bind_to_wired unset, which the export folds into
	 * bind_flags 5.
	 */
	private void insertEq(long id, int preset, String name, byte[] blob) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("preset", preset);
		v.put("_data", "/eq/" + name);
		v.put("name", name);
		v.put("bind_to_speaker", 1);
		v.put("bind_to_bt", 1);
		v.put("data_blob", blob);
		v.put("parametric", 1);
		v.put("sort", 4);
		app.getContentResolver().insert(authorities.eqPresets.uri, v);
	}

	private void run(String action, boolean ui) {
		// The file URI is the intent's data, and ui selects the dialog or toast feedback.
		// handleIntent runs the work synchronously on the test thread.
		Intent intent = new Intent(action, Uri.fromFile(file)).setComponent(HelperService.componentName(app)).putExtra("ui", ui);
		Robolectric.buildIntentService(HelperService.class, intent).create().handleIntent();
		// Runs what is due now; the clock stays, so a task posted for later (the exit after an
		// import) never runs here, and the paused main looper is cleared after each test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> rows(Uri uri, String... columns) {
		List<String> rows = new ArrayList<>();
		// Rows come back ordered by _id with their columns joined by |. A SQL NULL read by
		// getString appends as the text null.
		try(Cursor c = app.getContentResolver().query(uri, columns, null, null, "_id")) {
			while(c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for(int i = 0; i < columns.length; i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private List<String> eqRows() {
		// hex(data_blob) gives 010203 for the bytes {1,2,3} and an empty string for NULL.
		return rows(authorities.eqPresets.uri, "_id", "preset", "name", "bind_to_speaker", "bind_to_wired", "bind_to_bt", "hex(data_blob)", "sort");
	}

	@Test
	public void exportShowsProgressAndResultInTheOpenDialogAndAfterItClosesAToast() throws Exception {
		// A settings page shows a PseudoAlertDialog, which opens as an AlertDialogActivity. The
		// test records the commands that the app bus sends to that dialog's serial.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class).putExtra("target", "ui_theme")).setup().get();
		new PseudoAlertDialog.Builder(settings).setMessage("M").show();
		AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		List<Integer> commands = new ArrayList<>();
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app).subscribe((bus, msg, a1, a2, obj) -> {
			if(msg == R.id.cmd_alert_dialog && a2 == dialog.serial) commands.add(a1);
		});

		run(EXPORT, true);

		// The text goes back through Sync's calls under a lock on Sync.class, and is then
		// Base64-decoded and unzipped. The zip's single entry must be named settings-export and
		// holds a SQLite file.
		String text = new String(Files.readAllBytes(file.toPath()));
		final String zipped;
		synchronized(Sync.class) {
			Sync.start("dS");
			Sync.write(text, 1);
			zipped = Sync.read(-1);
			Sync.end(1);
		}
		File db = new File(app.getCacheDir(), "decoded.db");
		try(ZipInputStream zis = new ZipInputStream(new java.io.ByteArrayInputStream(Base64.decode(zipped, 0)));
				FileOutputStream out = new FileOutputStream(db)) {
			assertEquals("settings-export", zis.getNextEntry().getName());
			zis.transferTo(out);
		}
		try(SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor prefs = d.rawQuery("SELECT file, name, type, value FROM prefs ORDER BY file, name", null);
				Cursor presets = d.rawQuery("SELECT _id, name, bind_flags FROM eq_presets ORDER BY _id", null)) {
			List<String> got = new ArrayList<>();
			while(prefs.moveToNext()) got.add(prefs.getString(0) + prefs.getString(1) + "=" + prefs.getString(2) + prefs.getString(3));
			// File 1 is the default prefs and file 2 the eq file, and each value carries a type
			// letter (i, f, b, s or l). mb_a_grid and notify_colorize were not written by setUp
			// but are exported too.
			assertEquals(List.of("1bands=i10", "1gain=f0.5", "1mb_a_grid=b0", "1notify_colorize=b1", "1skin=sdark", "1tile=b1", "1ts=l1099511627776", "2preset=sRock"), got);
			got.clear();
			while(presets.moveToNext()) got.add(presets.getString(0) + presets.getString(1) + presets.getInt(2));
			// Both presets export bind_flags 5: speaker and bt bound, wired not.
			assertEquals(List.of("1Rock5", "2Flat5"), got);
		}
		// With ui on, the result appears in the open dialog's toast views, and the dialog receives
		// command 6 and then command 8.
		assertEquals(app.getString(R.string.settings_exported, ""), ((TextView)dialog.findViewById(R.id.dialogs_toast_text)).getText().toString());
		assertEquals("settings.txt", ((TextView)dialog.findViewById(R.id.dialogs_toast_hint)).getText().toString());
		assertEquals(List.of(6, 8), commands);

		// After 2 s the dialog is finishing, and a later failing import then reports through a
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(dialog.isFinishing());
		Files.write(file.toPath(), "not a settings file".getBytes());
		run(IMPORT, true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.invalid_settings_file, "")));
	}

	@Test
	public void importRestoresPrefsMergesPresetsPostsDbDeletesAndLeavesExitPending() {
		// Exports first, then changes everything the export covers: the prefs and eq preset name
		// change, preset 2 is deleted, preset 1 is renamed and bound to wired, and preset 3 is
		// added.
		run(EXPORT, false);
		app.defaultPrefs.edit().putString("skin", "light").putInt("bands", 5).putBoolean("tile", false).apply();
		eq.edit().putString("preset", "Pop").apply();
		app.getContentResolver().delete(authorities.eqPresets.uri, "_id=?", new String[]{"2"});
		ContentValues changed = new ContentValues();
		changed.put("name", "Changed");
		changed.put("bind_to_wired", 1);
		app.getContentResolver().update(authorities.eqPresets.uri, changed, "_id=?", new String[]{"1"});
		insertEq(3, 1, "Mine", null);
		List<Integer> posted = new ArrayList<>();
		MsgBusSubscriber recorder = (bus, msg, a1, a2, obj) -> posted.add(msg);
		// Records the messages the instance bus receives during the import.
		MsgBusHelper.fromContextOrThrow(app, R.id.instance_msg_bus).subscribe(recorder);

		run(IMPORT, false);

		// Import restores every exported value with its type.
		assertEquals("dark", app.defaultPrefs.getString("skin", null));
		assertEquals(10, app.defaultPrefs.getInt("bands", 0));
		assertEquals(1L << 40, app.defaultPrefs.getLong("ts", 0));
		assertEquals(0.5f, app.defaultPrefs.getFloat("gain", 0), 0);
		assertTrue(app.defaultPrefs.getBoolean("tile", false));
		assertEquals("Rock", eq.getString("preset", null));
		// Preset 2 had no blob and preset number 0: it comes back with a NULL preset.
		assertEquals(List.of("1|3|Rock|1|0|1|010203|4", "2|null|Flat|1|0|1||4", "3|1|Mine|1|0|1||4"), eqRows());
		// Preset 1 returns to Rock and is unbound from wired, preset 2 is re-added, and preset 3,
		// which the export never had, is kept, so presets are merged rather than replaced. The
		// reverb presets are unchanged.
		assertEquals(List.of("1|/r/hall|Hall"), rows(authorities.reverbPresets.uri, "_id", "_data", "name"));
		// msg_delete_settings_db is posted twice.
		assertEquals(List.of(R.id.msg_delete_settings_db, R.id.msg_delete_settings_db), posted);
		// With ui off, the result is shown as a toast.
		assertEquals(app.getString(R.string.settings_imported), ShadowToast.getTextOfLatestToast());
		// The process exit is left pending 2 s ahead and is never run by the test.
		assertEquals(Duration.ofMillis(2000), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
				.minusMillis(android.os.SystemClock.uptimeMillis()));
	}

	@Test
	public void importOfShortOrForeignFileShowsInvalidAndChangesNothing() throws Exception {
		final String shortText;
		synchronized(Sync.class) {
			Sync.start("eS");
			Sync.write("c2hvcnQ=", 1);
			shortText = Sync.read(-1);
			Sync.end(1);
		}
		List<String> before = eqRows();
		// Two bad inputs: a text produced through Sync, and a fixed prefix padded with 200 A's.
		for(String text : new String[]{shortText, "UEsDBBQ" + "A".repeat(200)}) {
			Files.write(file.toPath(), text.getBytes());

			run(IMPORT, false);

			// Each bad input must report an invalid file, leave the prefs and presets as set up
			// and schedule nothing; Duration.ZERO is what the shadow looper reports when no task
			// is pending.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.invalid_settings_file, "")));
			assertEquals("dark", app.defaultPrefs.getString("skin", null));
			assertEquals(before, eqRows());
			assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		}
	}
}
