/*
 * Handles only the toggle command, flipping the main state bus's closed state; any other or
 * missing cmd is ignored.
 */
package com.lanvobex.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

/** Commands to the equalizer (com.lanvobex.equalizer.API_COMMAND, int extra "cmd"). */
public class PeqAPIReceiver extends BroadcastReceiver {
	/** Turns the equalizer off when on, on when off (the tile's tap). */
	public static final int CMD_TOGGLE = 102;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("cmd", 0) == CMD_TOGGLE) {
			// setState announces the change on the bus, so the tile redraws.
			StateBus bus = StateBusHelper.fromContextMainThOrThrow(context, R.id.state_bus);
			// 1 becomes 0, and any other value, including an unset 0, becomes 1.
			bus.setState(R.id.state_closed, bus.getIntState(R.id.state_closed) == 1 ? 0 : 1);
		}
	}
}
