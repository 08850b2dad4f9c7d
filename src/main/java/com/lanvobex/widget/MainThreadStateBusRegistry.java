/*
 * Keeps one StateBus per registered id, each with its own new MsgBus, so a change on one bus is
 * announced only to that bus's subscribers, through post on the main thread.
 */
package com.lanvobex.widget;

import android.util.SparseArray;

/** The state buses that are read and announced on the main thread, by id. */
public class MainThreadStateBusRegistry {
	private final SparseArray<StateBus> buses = new SparseArray<>();

	public void register(int busId) {
		// Registering an id again replaces its bus, so values and subscribers on the old one no
		// longer reach this registry.
		buses.put(busId, new StateBus(new MsgBus()));
	}

	/** @return the bus, or StateBus.NOOP for an id that was never registered */
	public StateBus getStateBus(int busId) {
		return buses.get(busId, StateBus.NOOP);
	}
}
