/*
 * Drives SettingsActivity under Robolectric by building it from an Intent whose "target" extra
 * picks a settings page and whose optional "hash" extra names a preference to scroll to. The test
 * then checks the preference screen, its ListView, the default SharedPreferences and the
 * known-players table behind the content resolver. One subscriber on the bus_ui message bus
 * records every delivered message into uiMsgs, and tests count those by id after moving the main
 * looper's fake clock forward. Most assertions depend on that clock: changes are held back for a
 * second, the highlight comes after a delay, and database loads need the DataAPI database looper
 * and then the main looper drained.
 */
package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import common.AppModel;
import common.DataAPI;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.AlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** The settings screen, each job started from an Intent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each entry holds {msg id, arg1, obj}, with arg2 dropped, so assertions read indexes 0, 1 and
	 * 2 for those. JUnit makes a new instance per test, so the list starts empty in each test.
	 */
	private final ArrayList<Object[]> uiMsgs = new ArrayList<>();

	/**
	 * Subscribes the recorder before the activity is built, so messages posted while the page is
	 * set up are captured too; each call adds one more subscriber.
	 */
	private SettingsActivity open(String target, String hash) {
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_ui).subscribe((bus, msg, a1, a2, obj) -> uiMsgs.add(new Object[]{msg, a1, obj}));
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("target", target);
		if (hash != null) {
			intent.putExtra("hash", hash);
		}
		// setup() takes the activity through create, start and resume; the idle that follows runs
		// work posted during those steps, so the page is filled before the caller looks at it.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Linear scan over every recorded message; the stored id is an Integer and is unboxed for the
	 * comparison.
	 */
	private int count(int msg) {
		int n = 0;
		for (Object[] m : uiMsgs) {
			n += (int)m[0] == msg ? 1 : 0;
		}
		return n;
	}

	/**
	 * Advances the fake clock by ms and runs every task that falls due inside that span; the tests
	 * use it to step across delays and debounce windows.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void uiThemePageScrollsToHashAndHighlightsIt() {
		SettingsActivity activity = open("ui_theme", "mb_a_grid");
		assertTrue(activity.helperRef.get() instanceof SettingsHelperUiTheme);
		ListView list = activity.getListView();
		// The preference named by the hash sits at adapter position 1, the second row, so the
		// highlight check below looks at that row.
		assertSame(activity.getPreferenceScreen().findPreference("mb_a_grid"), list.getAdapter().getItem(1));
		// The highlight is applied after a delay, so the clock is moved past it before the row
		// backgrounds are read.
		idle(600);
		// ListView children are only the visible rows, so an adapter position becomes a child
		// index by subtracting the first visible position.
		assertTrue(list.getChildAt(1 - list.getFirstVisiblePosition()).getBackground() instanceof TransitionDrawable);
		assertFalse(list.getChildAt(0 - list.getFirstVisiblePosition()).getBackground() instanceof TransitionDrawable);
	}

	@Test
	public void unknownTargetOpensNoPage() {
		SettingsActivity activity = open("no_such_page", null);
		// An unknown target leaves both the helper reference and the preference screen unset;
		// nothing is built.
		assertNull(activity.helperRef);
		assertNull(activity.getPreferenceScreen());
	}

	@Test
	public void resetToDefaultsAfterConfirm() {
		SettingsActivity activity = open("ui_theme", null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so these non-default values are in place before the reset
		// runs.
		prefs.edit().putBoolean("notify_colorize", false).putBoolean("mb_a_grid", true).commit();
		activity.helperRef.get().resetToDefaults(null, null);
		// The reset does not apply at once: it starts an AlertDialogActivity to ask first, and
		// this intent is how that dialog is caught and built.
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
		AlertDialogActivity confirm = Robolectric.buildActivity(AlertDialogActivity.class, dialog).setup().get();
		assertEquals(app.getString(R.string.msg_reset_settings_to_defaults), ((TextView)confirm.findViewById(android.R.id.message)).getText().toString());
		// Before the positive button is pressed the stored values are still the ones written
		// above.
		assertFalse(prefs.getBoolean("notify_colorize", false));
		confirm.findViewById(android.R.id.button1).performClick();
		// After confirming, both keys hold their defaults as the page defines them: true for
		// notify_colorize and false for mb_a_grid.
		assertTrue(prefs.getBoolean("notify_colorize", false));
		assertFalse(prefs.getBoolean("mb_a_grid", true));
		assertNotNull(activity.getPreferenceScreen().findPreference("mb_a_grid"));
		// About 60 ms later the same dialog window shows a toast saying the values were reset.
		idle(60);
		assertEquals(app.getString(R.string.ui_settings_values_reset), ((TextView)confirm.findViewById(R.id.dialogs_toast_text)).getText().toString());
	}

	@Test
	public void changesWithinASecondGiveOneMessage() {
		SettingsHelperBase helper = open("ui_theme", null).helperRef.get();
		// Calls come at 0, 400 and 800 ms, and the clock reaches 1200 ms. If the first call had
		// fired one second after it was made, a message would already exist at 1000 ms. The zero
		// count therefore shows that each call restarts the delay, so the single message comes at
		// 1800 ms.
		for (int i = 0; i < 3; i++) {
			helper.scheduleSettingChanged();
			idle(400);
		}
		assertEquals(0, count(R.id.msg_service_settingsChanged));
		idle(600);
		assertEquals(1, count(R.id.msg_service_settingsChanged));
	}

	@Test
	public void restartAppPostsFlushesAndLeavesTheRestartPending() {
		SettingsActivity activity = open("ui_theme", null);
		activity.helperRef.get().restartApp(true);
		// A plain idle() runs only tasks due now, so the posted messages and the toast run while
		// the tasks two seconds ahead stay queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(R.id.msg_service_stopEngine_immediate));
		assertEquals(1, count(R.id.msg_ui_service_onShutdown));
		assertEquals(app.getString(R.string.msg_settings_changes_in_effect_after_restart), ShadowToast.getTextOfLatestToast());
		// The restart and the process exit are left pending 2 s ahead and never run by the test.
		assertEquals(Duration.ofMillis(2000), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
				.minusMillis(android.os.SystemClock.uptimeMillis()));
	}

	/**
	 * Installs a fake package only when installed is true, and its nonLocalizedLabel becomes the
	 * preference title. The row is inserted into the known-paks table in every case, with enabled
	 * set to 1.
	 */
	private void addKnownPak(String pak, boolean installed, long lastSeen) {
		if (installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = pak;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pak;
			info.applicationInfo.nonLocalizedLabel = "Player " + pak;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		ContentValues values = new ContentValues();
		values.put("pak", pak);
		values.put("enabled", 1);
		values.put("last_seen", lastSeen);
		app.getContentResolver().insert(new AppModel(app).uris.peqKnownPaksUri(), values);
	}

	private void idleDb() {
		// Queries run on the DataAPI database thread and hand their results to the main thread, so
		// that looper is drained first and the main looper second.
		shadowOf(((DataAPI)app.getSystemService("__DataAPI")).threads.dbThread.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void knownPlayersPage() {
		long now = System.currentTimeMillis();
		addKnownPak("com.example.a", true, now);
		addKnownPak("com.example.a", true, now - 5 * 60000); // a player seen again keeps one row
		addKnownPak("com.example.gone", false, now);
		addKnownPak("com.example.b", true, now - 3 * 60000);
		SettingsActivity activity = open("peq_known_player", null);
		idleDb();
		PreferenceScreen screen = activity.getPreferenceScreen();
		// com.example.gone has a row but no installed package, so only the two installed players
		// are listed.
		assertEquals(2, screen.getPreferenceCount());
		SwitchConfigPreference a = (SwitchConfigPreference)screen.findPreference("com.example.a");
		assertEquals("Player com.example.a", a.getTitle().toString());
		assertNotNull(a.getIcon());
		// The row for com.example.a was written with now and then with now minus five minutes; the
		// summary shows the later write replaced the time rather than keeping the newer one.
		assertEquals("5 min. ago", a.getSummary().toString());
		assertTrue(a.isChecked());
		assertNotNull(screen.findPreference("com.example.b"));

		ListView list = activity.getListView();
		// Position 0 holds com.example.a here; clicking it flips its switch at once, but the bus
		// message waits.
		list.performItemClick(null, 0, 0);
		assertFalse(a.isChecked());
		// The post comes one second after the toggle: none at 900 ms, one at 1000 ms.
		idle(900);
		assertEquals(0, count(R.id.peq_known_paks));
		idle(100);
		assertEquals(1, count(R.id.peq_known_paks));
		Object[] msg = uiMsgs.get(uiMsgs.size() - 1);
		// arg1 carries the new switch value (0 for off) and obj the package name.
		assertEquals(0, msg[1]);
		assertEquals("com.example.a", msg[2]);
		// Two more clicks turn the switch on and back off; only the final off state is posted.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		idle(1000);
		assertEquals(2, count(R.id.peq_known_paks)); // toggles within a second: one post, the last value
		assertEquals(0, uiMsgs.get(uiMsgs.size() - 1)[1]);

		addKnownPak("com.example.c", true, now);
		shadowOf(Looper.getMainLooper()).idle();
		idleDb();
		// The new row shows up without reopening the page, so the screen follows changes to the
		// table.
		assertEquals(3, screen.getPreferenceCount());
		assertNotNull(screen.findPreference("com.example.c"));
		addKnownPak("com.example.b", true, now); // seen again: the once-a-second refresh shows the new time
		shadowOf(Looper.getMainLooper()).idle();
		idleDb();
		idle(1000);
		assertEquals("0 min. ago", screen.findPreference("com.example.b").getSummary().toString());
	}

	private String enabledRows() {
		StringBuilder rows = new StringBuilder();
		// Orders by pak so the string below is stable. try-with-resources closes the cursor even
		// when an assertion fails inside.
		try (Cursor c = app.getContentResolver().query(new AppModel(app).uris.peqKnownPaksUri(), new String[]{"pak", "enabled"}, null, null, "pak")) {
			while (c.moveToNext()) {
				// Builds one "pak=enabled " entry per row, each with a trailing space, which the
				// expected strings match.
				rows.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
			}
		}
		return rows.toString();
	}

	@Test
	public void knownPlayerSwitchIsStoredInItsRowOnly() {
		long now = System.currentTimeMillis();
		addKnownPak("com.example.a", true, now);
		addKnownPak("com.example.b", true, now);
		SettingsActivity activity = open("peq_known_player", null);
		idleDb();
		activity.getListView().performItemClick(null, 0, 0);
		// The switch is written to the table only after the one-second delay, so the clock is
		// moved that far first.
		idle(1000);
		assertEquals("com.example.a=0 com.example.b=1 ", enabledRows());
		// A peq_known_paks message for a package with no row, with arg1 set to 1, leaves every
		// existing row as it was.
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_ui).post(R.id.peq_known_paks, 1, 0, "com.example.none");
		// idle(0) runs the posted message without moving the clock.
		idle(0);
		assertEquals("com.example.a=0 com.example.b=1 ", enabledRows());

		// A second page reads the stored values, so com.example.a comes back off and com.example.b
		// on.
		SettingsActivity reopened = open("peq_known_player", null);
		idleDb();
		assertFalse(((SwitchConfigPreference)reopened.getPreferenceScreen().findPreference("com.example.a")).isChecked());
		assertTrue(((SwitchConfigPreference)reopened.getPreferenceScreen().findPreference("com.example.b")).isChecked());
	}
}
