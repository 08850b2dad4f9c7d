/*
 * Drives the output settings pages through SettingsActivity intents under Robolectric: the plugin
 * list (audio_outputs), one plugin's device page (audio_output) and one plugin's options for one
 * device (audio_output_device_opts). Each test seeds routes as output_ strings in the default
 * preferences, opens a page and clicks rows or switches. It then checks the stored keys, the pages
 * started next and the confirm dialogs. Robolectric gives each test empty preferences.
 */
package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;

import common.DeviceMsg;
import common.OutputDeviceActivity;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.AlertDialogActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The audio output pages, each opened by an Intent to SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioOutputPagesTest {
	/**
	 * Unique names of the three plugins the tests route between. ATHD is the default for every
	 * device except 5, and CC is the default for device 5.
	 */
	private static final String ATHD = "com.lanvobex.audioplayer/output.athd";
	private static final String OSLHD = "com.lanvobex.audioplayer/output.oslhd";
	private static final String CC = "com.lanvobex.audioplayer/output.cc";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * The extras name the page and, where the page needs them, the plugin and the device key.
	 * Idling the main looper lets work the page posted during setup finish before the asserts.
	 */
	private SettingsActivity open(String target, String uniqName, String device) {
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("target", target).putExtra("uniqName", uniqName).putExtra("device", device);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Preference find(SettingsActivity activity, String key) {
		return activity.getPreferenceScreen().findPreference(key);
	}

	/**
	 * performClick with the screen runs the row's own click handling, as a tap on the row would.
	 */
	private static void click(SettingsActivity activity, String key) {
		find(activity, key).performClick(activity.getPreferenceScreen());
	}

	/** Taps the switch in the row of the key, not the row. */
	private static void tapSwitch(SettingsActivity activity, String key) {
		// Only laid-out rows have child views. Child i shows the adapter item at firstVisible + i,
		// so the match maps the preference to its view.
		ListView list = activity.getListView();
		for(int i = 0; i < list.getChildCount(); i++) {
			if(list.getItemAtPosition(list.getFirstVisiblePosition() + i) == find(activity, key)) {
				// Clicking the switch widget toggles the route, whereas a row click opens the
				// device page, as the wired case in the plugin-page test shows.
				list.getChildAt(i).findViewById(android.R.id.switch_widget).performClick();
				return;
			}
		}
		// Reached when the row is scrolled off or absent.
		fail(key + " is not shown");
	}

	/** Presses OK in the confirm dialog that the page just opened. */
	private static void confirm(SettingsActivity activity) {
		// The page's confirm is a separate AlertDialogActivity. Building it and pressing button1,
		// the positive button, runs the page's reset, and the idle lets that reset take effect.
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
		Robolectric.buildActivity(AlertDialogActivity.class, dialog).setup().get().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the bold parts of a summary as [text] pieces in span order, and fails on any
	 * StyleSpan that is not bold. For example, a summary that bolds only USB gives [USB], and one
	 * with no spans gives an empty string.
	 */
	private static String boldParts(CharSequence summary) {
		StringBuilder sb = new StringBuilder();
		Spanned spanned = (Spanned)summary;
		for(StyleSpan span : spanned.getSpans(0, spanned.length(), StyleSpan.class)) {
			assertEquals(Typeface.BOLD, span.getStyle());
			sb.append('[').append(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span))).append(']');
		}
		return sb.toString();
	}

	@Test
	public void outputsPageListsPluginsWithTheirDevicesAndResets() {
		// Routing usb away from its default splits the six devices: ATHD keeps four, OSLHD gets
		// usb and CC keeps device 5.
		prefs.edit().putString("output_usb", OSLHD).commit();
		SettingsActivity activity = open("audio_outputs", null, null);

		assertEquals(3, ((PreferenceGroup)find(activity, "output_plugins_list")).getPreferenceCount());
		Preference athd = find(activity, "pa_output_" + ATHD);
		assertEquals("AudioTrack Hi-Res output", athd.getTitle().toString());
		assertTrue(athd.getSummary().toString().startsWith("Android's AudioTrack, up to 192 kHz\n"));
		assertEquals("[Speaker][Wired headset][Bluetooth][Other]", boldParts(athd.getSummary()));
		assertEquals("[USB]", boldParts(find(activity, "pa_output_" + OSLHD).getSummary()));
		assertEquals("[Chromecast]", boldParts(find(activity, "pa_output_" + CC).getSummary()));

		// A plugin row opens that plugin's device page. The CC row instead goes straight to the
		// device options page for device 5.
		click(activity, "pa_output_" + OSLHD);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("audio_output", page.getStringExtra("target"));
		assertEquals(OSLHD, page.getStringExtra("uniqName"));
		click(activity, "pa_output_" + CC);
		page = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio_output_device_opts", page.getStringExtra("target"));
		assertEquals("chromecast", page.getStringExtra("device"));

		// Restoring defaults on the list page drops every stored route. usb falls back to ATHD,
		// and OSLHD's summary then has no bold device.
		click(activity, "restore_defaults");
		confirm(activity);
		assertFalse(prefs.contains("output_usb"));
		assertEquals("", boldParts(find(activity, "pa_output_" + OSLHD).getSummary()));
		assertTrue(boldParts(find(activity, "pa_output_" + ATHD).getSummary()).contains("[USB]"));
	}

	@Test
	public void viewingThePagesStoresNothing() {
		// Opening each kind of page, including the option pages of two plugins, must write no key;
		// with fresh test preferences the whole map prints as {}.
		open("audio_output", ATHD, null);
		open("audio_output_device_opts", ATHD, "usb");
		open("audio_output_device_opts", CC, "chromecast");
		assertEquals("{}", prefs.getAll().toString());
	}

	@Test
	public void pluginPageRowsOpenTheirDeviceAndTheirSwitchesRouteIt() {
		// usb is routed to OSLHD and speaker explicitly to ATHD; wired has no key, so it defaults
		// to ATHD.
		prefs.edit().putString("output_usb", OSLHD).putString("output_speaker", ATHD).commit();
		// Collects the device-change messages from the usb bus, to count the route changes that
		// the switch causes.
		ArrayList<DeviceMsg.Change> changes = new ArrayList<>();
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_usb).subscribe((bus, msg, a1, a2, obj) -> {
			if(msg == R.id.msg_usb_device_change) changes.add((DeviceMsg.Change)obj);
		});
		SettingsActivity activity = open("audio_output", OSLHD, null);

		// OSLHD's page shows four device rows, and bt and device 5 have no row.
		assertEquals(4, ((PreferenceGroup)find(activity, "output_devices")).getPreferenceCount());
		assertNull(find(activity, "output_bt"));
		assertNull(find(activity, "output_chromecast"));
		// A switch is checked only where the device's route names this plugin: usb is checked,
		// while speaker (routed to ATHD) and wired (defaulting to ATHD) are not.
		assertTrue(((TwoStatePreference)find(activity, "output_usb")).isChecked());
		assertFalse(((TwoStatePreference)find(activity, "output_speaker")).isChecked());
		assertFalse(((TwoStatePreference)find(activity, "output_wired")).isChecked());

		// A row click opens that device's options page and leaves the route unchanged.
		click(activity, "output_wired");
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("audio_output_device_opts", page.getStringExtra("target"));
		assertEquals(OSLHD, page.getStringExtra("uniqName"));
		assertEquals("wired", page.getStringExtra("device"));
		assertFalse(((TwoStatePreference)find(activity, "output_wired")).isChecked());

		// Tapping the switch stores the route and posts exactly one change, naming the device.
		tapSwitch(activity, "output_wired");
		ShadowLooper.idleMainLooper();
		assertEquals(OSLHD, prefs.getString("output_wired", null));
		assertEquals(1, changes.size());
		assertEquals("wired", changes.get(0).device);

		// The plugin page's reset removes only the routes to OSLHD, here wired and usb, and keeps
		// speaker's route to ATHD.
		click(activity, "restore_defaults");
		confirm(activity);
		assertFalse(prefs.contains("output_wired"));
		assertFalse(prefs.contains("output_usb"));
		assertEquals(ATHD, prefs.getString("output_speaker", null));
		assertFalse(((TwoStatePreference)find(activity, "output_usb")).isChecked());
	}

	@Test
	public void deviceOptionsPageFollowsThePluginsMasksAndBits() {
		// ATHD on usb: every option key carries the athd_usb_ prefix.
		SettingsActivity activity = open("audio_output_device_opts", ATHD, "usb");

		// The rate dialog lists 7 entries. Item 2 is 96 kHz, and choosing it stores the int 96000
		// under the prefixed key.
		click(activity, "athd_usb_sample_rate");
		AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(7, rates.getListView().getAdapter().getCount());
		assertEquals("96 kHz", rates.getListView().getAdapter().getItem(2).toString());
		shadowOf(rates).clickOnItem(2);
		assertEquals(96000, prefs.getInt("athd_usb_sample_rate", 0));
		click(activity, "athd_usb_sample_fmt");
		// The format dialog lists 4 entries.
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

		// The bt message row appears only on the bt page. The OEM variant row is absent under both
		// the plain key and the prefixed key for this plugin and device.
		assertNull(find(activity, "bt_dvc_msg"));
		assertNull(find(activity, "oem_variant"));
		assertNull(find(activity, "athd_usb_oem_variant"));
		// no_dvc is enabled for ATHD here. For OSLHD, further down, the row uses the unprefixed
		// key and is disabled and unchecked.
		assertTrue(find(activity, "athd_usb_no_dvc").isEnabled());
		click(activity, "athd_usb_float");
		assertTrue(prefs.getBoolean("athd_usb_float", false));

		// buffer_size opens OutputDeviceActivity for a result. Choosing list position 2 stores 100
		// ms and finishes that activity, and passing its result code back refreshes the summary to
		// Small, 100 ms.
		click(activity, "buffer_size");
		Intent buffer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(OutputDeviceActivity.class.getName(), buffer.getComponent().getClassName());
		OutputDeviceActivity bufferActivity = Robolectric.buildActivity(OutputDeviceActivity.class, buffer).setup().get();
		((ListView)((ViewGroup)bufferActivity.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
		assertTrue(bufferActivity.isFinishing());
		assertEquals(100, prefs.getInt("athd_usb_buf_ms", 0));
		shadowOf(activity).receiveResult(buffer, shadowOf(bufferActivity).getResultCode(), null);
		assertEquals("Small, 100 ms", find(activity, "buffer_size").getSummary().toString());
		// A direct write of preset 3 and 200 ms shows only after msg_main_refresh_prefs is posted
		// on the settings bus. The 600 ms of looper time lets a posted or delayed refresh run,
		// which gives Medium, 200 ms.
		prefs.edit().putInt("athd_usb_buf_preset", 3).putInt("athd_usb_buf_ms", 200).commit();
		MsgBusHelper.fromContextOrThrow(activity, R.id.settings_bus).post(R.id.msg_main_refresh_prefs, 0, 0, null);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("Medium, 200 ms", find(activity, "buffer_size").getSummary().toString());

		// The options page's reset drops every prefixed option set above: the rate, float and
		// buffer ms.
		click(activity, "restore_defaults");
		confirm(activity);
		assertFalse(prefs.contains("athd_usb_sample_rate"));
		assertFalse(prefs.contains("athd_usb_float"));
		assertFalse(prefs.contains("athd_usb_buf_ms"));

		// Another plugin on the same device gets its own page, and ATHD's bt page shows the
		// no-device message.
		SettingsActivity oslhd = open("audio_output_device_opts", OSLHD, "usb");
		assertFalse(find(oslhd, "no_dvc").isEnabled());
		assertFalse(((TwoStatePreference)find(oslhd, "no_dvc")).isChecked());
		assertTrue(find(open("audio_output_device_opts", ATHD, "bt"), "bt_dvc_msg").getSummary().toString().startsWith("No Bluetooth audio device is connected."));
	}

	@Test
	public void routingADeviceToAnOutputWithRatesWarnsOnce() {
		// usb starts routed to OSLHD, so ATHD's usb switch is off.
		prefs.edit().putString("output_usb", OSLHD).commit();
		SettingsActivity activity = open("audio_output_device_opts", ATHD, "usb");
		assertFalse(((TwoStatePreference)find(activity, "output_usb")).isChecked());
		// Routing usb to ATHD stores the route and opens a warning dialog.
		click(activity, "output_usb");
		assertEquals(ATHD, prefs.getString("output_usb", null));
		assertEquals(AlertDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName()); // its auto-rate mask has rates too

		// Routing back to OSLHD also warns, and the next two clicks on the same page start no
		// further dialog.
		activity = open("audio_output_device_opts", OSLHD, "usb");
		click(activity, "output_usb");
		assertEquals(OSLHD, prefs.getString("output_usb", null));
		assertEquals(AlertDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(activity, "output_usb");
		click(activity, "output_usb");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unknownPluginClosesThePageAndOpensTheOutputsList() {
		// An unknown plugin name finishes the page and starts the outputs list from the
		// application context, which is why the next start is read from the app's shadow.
		SettingsActivity activity = open("audio_output", "com.lanvobex.audioplayer/output.none", null);
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("audio_outputs", next.getStringExtra("target"));

		// An unknown device key, none, does the same.
		activity = open("audio_output_device_opts", ATHD, "none");
		assertTrue(activity.isFinishing());
		assertEquals("audio_outputs", shadowOf(app).getNextStartedActivity().getStringExtra("target"));
	}
}
