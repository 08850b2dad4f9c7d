/*
 * Drives TileService through the host callbacks (create, onStartListening, onClick,
 * onStopListening) and checks the label, subtitle, state, state description and icon that it
 * writes to its Tile. Its inputs are the app's global state bus, where state_closed 0 means the
 * equalizer is on and 1 means off, and the DSP state bus, which holds the EQ preset name and icon.
 * A changed preset name alone does not redraw the tile. The tile updates on refreshTile, on a
 * click, or on a meta-changed or eq-changed message on the DSP bus. When it is not listening it
 * asks the host to listen instead.
 */
package com.lanvobex.equalizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import com.lanvobex.audioplayer.StateBusService;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The quick-settings tile as the host drives it, on the buses of the real Application. */
@RunWith(RobolectricTestRunner.class)
public class TileServiceTest {
	private Context app;
	private StateBus global;
	private StateBus dsp;
	private ServiceController<TileService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both buses come from the real Application on the main thread, the same instances the
		// service looks up.
		global = StateBusHelper.fromContextMainThOrThrow(app, R.id.state_bus);
		dsp = StateBusHelper.fromContextMainThOrThrow(app, R.id.bus_dsp);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the EQ state and preset, then starts the tile service and lets it listen. */
	private Tile start(int closed, String preset, int icon) {
		global.setState(R.id.state_closed, closed);
		dsp.setState(R.id.dsp_eq_preset_name, preset);
		dsp.setState(R.id.dsp_eq_preset_icon, icon);
		// Delivers the state-change messages before the service exists, so they play no part in
		// what the tile shows later.
		idle();
		controller = Robolectric.buildService(TileService.class).create();
		controller.get().onStartListening();
		// The same Tile object is updated in place later, so callers keep reading this reference
		// after clicks and refreshes.
		return controller.get().getQsTile();
	}

	@Test
	public void onWithPresetShowsThePreset() {
		Tile tile = start(0, "Rock", android.R.drawable.star_on);
		assertEquals(Tile.STATE_ACTIVE, tile.getState());
		assertEquals("Rock", tile.getLabel());
		// The preset name takes the label, so the app name moves to the subtitle.
		assertEquals("Equalizer", tile.getSubtitle());
		assertEquals("Enabled", tile.getStateDescription());
		assertEquals(android.R.drawable.star_on, tile.getIcon().getResId());

		// An icon id of 0 falls back to the app's own status icon, which shows once the tile is
		// redrawn.
		dsp.setState(R.id.dsp_eq_preset_icon, 0);
		controller.get().refreshTile();
		assertEquals(R.drawable.peq_status_icon2, tile.getIcon().getResId());
	}

	@Test
	public void onWithEmptyPresetShowsTheAppName() {
		Tile tile = start(0, "", 0);
		assertEquals(Tile.STATE_ACTIVE, tile.getState());
		assertEquals("Equalizer", tile.getLabel());
		// With an empty preset name the app name is the label, and the subtitle stays unset.
		assertNull(tile.getSubtitle());
	}

	@Test
	public void offShowsEnable() {
		// When closed, the label becomes "Enable" and the disabled icon is used even though a
		// preset icon is set.
		Tile tile = start(1, "Rock", android.R.drawable.star_on);
		assertEquals(Tile.STATE_INACTIVE, tile.getState());
		assertEquals("Enable", tile.getLabel());
		assertEquals("Equalizer", tile.getSubtitle());
		assertEquals("Disabled", tile.getStateDescription());
		assertEquals(R.drawable.peq_status_icon2_disabled, tile.getIcon().getResId());
	}

	@Test
	public void tapTogglesTheEqualizer() {
		Tile tile = start(0, "Rock", 0);
		// A tap flips state_closed, 0 to 1 here and back on the second tap, and redraws the tile;
		// the idle lets the resulting bus messages run.
		controller.get().onClick();
		idle();
		assertEquals(1, global.getIntState(R.id.state_closed));
		assertEquals(Tile.STATE_INACTIVE, tile.getState());

		controller.get().onClick();
		idle();
		assertEquals(0, global.getIntState(R.id.state_closed));
		assertEquals(Tile.STATE_ACTIVE, tile.getState());
		assertEquals("Rock", tile.getLabel());

		// Other commands leave the equalizer as it is.
		app.sendBroadcast(new Intent("com.lanvobex.equalizer.API_COMMAND").setPackage(app.getPackageName()).putExtra("cmd", 101));
		idle();
		assertEquals(0, global.getIntState(R.id.state_closed));
	}

	@Test
	public void busMessagesRedrawTheTile() {
		Tile tile = start(0, "Rock", 0);
		// A new preset name on the bus is not enough: the label keeps "Rock" until a meta-changed
		// message arrives.
		dsp.setState(R.id.dsp_eq_preset_name, "Pop");
		idle();
		assertEquals("Rock", tile.getLabel());
		dsp.getStateMsgBus().post(R.id.msg_dsp_meta_changed, 0, 0, null);
		idle();
		assertEquals("Pop", tile.getLabel());
		dsp.setState(R.id.dsp_eq_preset_name, "Jazz");
		dsp.getStateMsgBus().post(R.id.msg_dsp_eq_changed, 0, 0, null);
		idle();
		assertEquals("Jazz", tile.getLabel());

		// Not listening: the tile asks the host to listen instead of drawing.
		controller.get().onStopListening();
		// Cleared first, so the check below proves the component was set by this state change.
		StateBusService.sComponentName = null;
		global.setState(R.id.state_closed, 1);
		idle();
		assertEquals(Tile.STATE_ACTIVE, tile.getState());
		assertEquals(new ComponentName(app, TileService.class), StateBusService.sComponentName);
	}
}
