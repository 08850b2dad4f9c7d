/*
 * Each tile subscribes to the main state bus when created and unsubscribes when destroyed. The
 * static sDirectRefresh is shared by all tiles and records whether a listening tile should redraw
 * as soon as the state changes. Subclasses draw the tile in refreshTile, which runs every time the
 * tile starts listening.
 */
package com.lanvobex.audioplayer;

import android.content.ComponentName;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

/**
 * A quick-settings tile bound to the global state bus: its state messages reach onBusMsg, and the
 * tile is redrawn when it starts listening.
 */
public abstract class StateBusService extends android.service.quicksettings.TileService implements MsgBusSubscriber {
	/** True while a tile listens: a state change then redraws it at once. */
	public static boolean sDirectRefresh;
	public static ComponentName sComponentName;

	public StateBus globalStateBus;
	/** The global state bus's message bus. */
	public MsgBus msgBus;

	@Override
	public void onCreate() {
		super.onCreate();
		globalStateBus = StateBusHelper.fromContextMainThOrThrow(this, R.id.state_bus);
		msgBus = globalStateBus.getStateMsgBus().subscribe(this);
	}

	@Override
	public void onDestroy() {
		msgBus.unsubscribe(this);
		// After unsubscribing, both fields are set to the NOOP objects, so any later use goes to
		// them rather than to the released bus.
		msgBus = MsgBus.NOOP;
		globalStateBus = StateBus.NOOP;
		super.onDestroy();
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		sDirectRefresh = true;
		refreshTile();
	}

	@Override
	public void onStopListening() {
		sDirectRefresh = false;
		super.onStopListening();
	}

	/** Before a command is sent: the state change it causes redraws this tile at once. */
	protected void prepareCommand() {
		sDirectRefresh = true;
	}

	public abstract void refreshTile();
}
