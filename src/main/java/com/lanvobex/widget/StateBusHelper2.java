/*
 * Each variant ignores the context for lookup and reads from the BusHolder.INSTANCE singleton. The
 * plain variants call getStateBus directly; the MainTh variants first cast mainThreadRegistry to
 * MainThreadStateBusRegistry. Only fromContextMainThOrThrow checks its result. It throws
 * AssertionError for null or NOOP, with a message built from the context and the bus id's resource
 * name.
 */
package com.lanvobex.widget;

import android.content.Context;

/**
 * The same as {@link StateBusHelper} but resolves buses from the global {@link BusHolder}
 */
public final class StateBusHelper2 {

	private StateBusHelper2() {
	}
	public static final StateBusHelper2 INSTANCE = new StateBusHelper2();

	public final StateBus fromContext(Context context, int busId) {
		return BusHolder.INSTANCE.getStateBus(busId);
	}
	public static final StateBus fromContextMainTh(Context context, int busId) {
		// The cast throws ClassCastException if mainThreadRegistry holds any other registry type.
		return ((MainThreadStateBusRegistry) BusHolder.INSTANCE.mainThreadRegistry).getStateBus(busId);
	}

	public final StateBus fromContextOrNoop(Context context, int busId) {
		return BusHolder.INSTANCE.getStateBus(busId);
	}
	public static final StateBus fromContextMainThOrNoop(Context context, int busId) {
		return ((MainThreadStateBusRegistry) BusHolder.INSTANCE.mainThreadRegistry).getStateBus(busId);
	}
	public static final StateBus fromContextOrThrow(Context context, int busId) {
		return BusHolder.INSTANCE.getStateBus(busId);
	}
	public static final StateBus fromContextMainThOrThrow(Context context, int busId) {
		StateBus bus = fromContextMainTh(context, busId);
		
		if (bus == null || bus == StateBus.NOOP) {
			throw new AssertionError("bus=" + bus + " busId=" + ResourceIdNames.entryName(context, busId) + " context=" + context);
		}
		return bus;
	}
}
