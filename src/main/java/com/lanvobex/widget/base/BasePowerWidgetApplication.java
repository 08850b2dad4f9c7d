/*
 * Serves as the process-wide host for buses. Subclasses call the register methods to create
 * message buses, to map state buses, and to fill the separate main-thread registry. Lookups then
 * go through getMsgBus and getStateBus.
 */
package com.lanvobex.widget.base;

import android.util.SparseArray;

import com.lanvobex.widget.MainThreadStateBusRegistry;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHost;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHost;

/** The Application's widget layer: hosts the message buses and the state buses by id. */
public class BasePowerWidgetApplication extends android.app.Application implements MsgBusHost, StateBusHost {
	private final SparseArray<MsgBus> msgBuses = new SparseArray<>();
	private final SparseArray<StateBus> stateBuses = new SparseArray<>();
	private final MainThreadStateBusRegistry mainThreadRegistry = new MainThreadStateBusRegistry();

	/**
	 * Registering an id again replaces its bus and drops its subscribers.
	 */
	protected void registerMsgBuses(int... busIds) {
		for (int busId : busIds) {
			msgBuses.put(busId, new MsgBus());
		}
	}

	/** Serves a bus that is already registered under another id too. */
	protected void registerStateBus(int busId, StateBus bus) {
		stateBuses.put(busId, bus);
	}

	/**
	 * These buses live only in the registry, so getStateBus does not find them and returns
	 * StateBus.NOOP for their ids.
	 */
	protected void registerMainThreadStateBuses(int... busIds) {
		for (int busId : busIds) {
			mainThreadRegistry.register(busId);
		}
	}

	/** @return the bus, or null for an id that was never registered */
	@Override
	public MsgBus getMsgBus(int busId) {
		// Unlike getStateBus, a missing id gives null here, not a no-op bus.
		return msgBuses.get(busId);
	}

	/** @return the bus, or StateBus.NOOP for an id that was never registered */
	@Override
	public StateBus getStateBus(int busId) {
		return stateBuses.get(busId, StateBus.NOOP);
	}

	/** @return the package that holds the app's resources */
	public String getResPackage() {
		return getPackageName();
	}

	@Override
	public MainThreadStateBusRegistry getMainThreadRegistry() {
		return mainThreadRegistry;
	}

	/** @return the skin flags that the settings search indexes skins with */
	public int getIndexFlags() {
		// The base class gives no flags.
		return 0;
	}
}
