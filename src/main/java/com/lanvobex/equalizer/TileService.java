/*
 * A quick settings tile that shows whether the equalizer is on and which preset is active.
 * onCreate binds the main-thread DSP state bus and subscribes to it; onDestroy unsubscribes and
 * puts NOOP back. Meta, eq or closed messages either redraw the tile directly or ask the system to
 * start listening, depending on sDirectRefresh. A click broadcasts a toggle command to
 * PeqAPIReceiver inside this package, then redraws at once.
 */
package com.lanvobex.equalizer;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.util.Log;

import com.lanvobex.audioplayer.StateBusService;
import com.lanvobex.utils.vendor.VendorQuirks;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

public final class TileService extends StateBusService {
	public StateBus stateBus;

	/**
	 * Every bus field starts as a NOOP placeholder instead of null, so the fields hold a bus
	 * object before onCreate and after onDestroy.
	 */
	public TileService() {
		globalStateBus = StateBus.NOOP;
		msgBus = MsgBus.NOOP;
		stateBus = StateBus.NOOP;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// Throws AssertionError when no main-thread DSP bus is registered, so creating the service
		// fails outright.
		stateBus = StateBusHelper.fromContextMainThOrThrow(this, R.id.bus_dsp);

		stateBus.getStateMsgBus().subscribe(this);
	}

	@Override
	public final void onDestroy() {
		stateBus.getStateMsgBus().unsubscribe(this);
		stateBus = StateBus.NOOP;

		super.onDestroy();
	}

	@Override
	public final void onBusMsg(MsgBus bus, int req, int arg1, int arg2, Object obj) {
		// Only these three ids get past the switch. Any other request returns before any tile
		// work.
		switch (req) {
			case R.id.msg_dsp_meta_changed:
			case R.id.msg_dsp_eq_changed:
			case R.id.state_closed:
				break;
			default:
				return;
		}

		if (sDirectRefresh) {
			refreshTile();
		} else {
			try {
				// The ComponentName is the package name plus ".TileService". It is built once and
				// cached in a static field. Errors from requestListeningState are logged and not
				// rethrown.
				if (sComponentName == null) {
					sComponentName = new ComponentName(getPackageName(), getPackageName() + ".TileService");
				}

				requestListeningState(this, sComponentName);
			} catch (Throwable e) {
				Log.e("TileService", "", e);
			}
		}
	}

	@Override
	public final void onClick() {
		prepareCommand();

		Intent i = new Intent();
		i.setAction("com.lanvobex.equalizer.API_COMMAND");
		i.setComponent(new ComponentName(getPackageName(), PeqAPIReceiver.class.getName()));
		i.putExtra("cmd", PeqAPIReceiver.CMD_TOGGLE);
		i.setPackage(getPackageName());

		try {
			sendBroadcast(i);
		} catch (Throwable e) {
			Log.e("Peq TileService", "", e);
		}

		refreshTile();
	}

	/**
	 * Refreshes the rendering of the Tile
	 */
	@Override
	public final void refreshTile() {
		int stateIcon;
		int state;
		// Only a closed state of exactly 1 counts as off. Any other value, including 0, renders
		// the tile as active.
		boolean off = globalStateBus.getIntState(R.id.state_closed) == 1;
		if (off) {
			state = Tile.STATE_INACTIVE;
			stateIcon = R.drawable.peq_status_icon2_disabled;
		} else {
			stateIcon = stateBus.getIntState(R.id.dsp_eq_preset_icon);
			if (stateIcon == 0) {
				stateIcon = R.drawable.peq_status_icon2;
			}

			state = Tile.STATE_ACTIVE;
		}

		// If getQsTile returns null, the method returns with the tile untouched, even though the
		// state and icon were already worked out.
		Tile tile = getQsTile();
		if (tile == null) {
			return;
		}
		
		String presetName = stateBus.getStringState(R.id.dsp_eq_preset_name);
		String subtitle = null;

		tile.setState(state);
		tile.setIcon(stateIcon != 0? Icon.createWithResource(this, stateIcon) : null);
		
		if (state == Tile.STATE_INACTIVE) {
			if (Build.VERSION.SDK_INT >= 29) {
				// Tile.setSubtitle exists from API 29 and setStateDescription from API 30. The
				// subtitle is also skipped when any of the three VendorQuirks flags is set.
				if (!VendorQuirks.suppressSubtitle1 && !VendorQuirks.suppressSubtitle2 && !VendorQuirks.suppressSubtitle3) {
					tile.setSubtitle(getString(R.string.peq_app_name));
				}
			}
			
			tile.setLabel(getString(R.string.enable));
			if (Build.VERSION.SDK_INT >= 30) {
				tile.setStateDescription(getString(R.string.disabled));
			}
		} else {
			// Empty preset name falls back to the app name
			String name = presetName == null || presetName.length() == 0? getString(R.string.peq_app_name) : presetName;

			tile.setLabel(name);
			
			if (Build.VERSION.SDK_INT >= 29) {
				if (!VendorQuirks.suppressSubtitle1 && !VendorQuirks.suppressSubtitle2 && !VendorQuirks.suppressSubtitle3) {
					// Example: preset "Rock" gives the label "Rock" with the app name as subtitle.
					// A null or empty preset gives the app name as the label and a null subtitle,
					// so the name is not shown twice.
					subtitle = presetName == null || presetName.length() == 0? null : getString(R.string.peq_app_name);
					tile.setSubtitle(subtitle);
				}
			}
			
			if (Build.VERSION.SDK_INT >= 30) {
				tile.setStateDescription(getString(R.string.enabled));
			}
		}
		
		tile.updateTile();
	}
}
