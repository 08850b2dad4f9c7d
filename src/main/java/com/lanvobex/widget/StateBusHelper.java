package com.lanvobex.widget;

import android.content.Context;

import com.lanvobex.utils.AUtils;

public final class StateBusHelper {

	private StateBusHelper() {
	}
	public static final StateBusHelper INSTANCE = new StateBusHelper();

	/**
	 * @param context context used to obtain the {@link StateBusHost} instance
	 */
	public static final StateBus fromContext(Context context, int busId) {
		StateBusHost host = AUtils.findInContext(context, StateBusHost.class);
		// A NOOP host is treated like a missing one and yields null.
		if (host == null || host == StateBusHost.NOOP) {
			return null;
		}
		return host.getStateBus(busId);
	}	
	/**
	 * @param context context used to obtain the {@link StateBusHost} instance
	 * @return state bus registered on main thread
	 */
	public static final StateBus fromContextMainTh(Context context, int busId) {
		// Same host lookup as fromContext, but the bus comes from the host's main-thread registry
		// instead of the host itself.
		StateBusHost host = AUtils.findInContext(context, StateBusHost.class);
		if (host == null || host == StateBusHost.NOOP) {
			return null;
		}
		return host.getMainThreadRegistry().getStateBus(busId);
	}
	/**
	 * @param context context used to obtain the {@link StateBusHost} instance
	 * @return state bus registered on main thread, or NOOP
	 */
	public static final StateBus fromContextMainThOrNoop(Context context, int busId) {
		StateBusHost host = AUtils.findInContext(context, StateBusHost.class);
		// A missing or NOOP host yields StateBus.NOOP instead of null.
		if (host == null || host == StateBusHost.NOOP) {
			return StateBus.NOOP;
		}
		return host.getMainThreadRegistry().getStateBus(busId);
	}
	/**
	 * @param context context used to obtain the {@link StateBusHost} instance
	 * @return state bus registered on main thread
	 * 
	 * @throws AssertionError if bus is null or noop
	 */
	public static final StateBus fromContextMainThOrThrow(Context context, int busId) {
		// Null and NOOP both throw. The message carries the bus, busId text and context to
		// identify which lookup failed.
		StateBus bus = fromContextMainTh(context, busId);
		
		if (bus == null || bus == StateBus.NOOP) {
			throw new AssertionError("bus=" + bus + " busId=" + ResourceIdNames.entryName(context, busId) + " context=" + context);
		}
		return bus;
	}
	/**
	 * @param context context used to obtain the {@link StateBusHost} instance
	 */
	public static final StateBus fromContextOrNoop(Context context, int busId) {
		StateBusHost host = AUtils.findInContext(context, StateBusHost.class);
		// Same fallback as fromContextMainThOrNoop, but the bus is read from the host directly,
		// not from its main-thread registry.
		if (host == null || host == StateBusHost.NOOP) {
			return StateBus.NOOP;
		}
		return host.getStateBus(busId);
	}
	/**
	 * @param context context used to obtain the {@link StateBusHost} instance
	 * @return a non-NOOP bus
	 * 
	 * @throws AssertionError if bus is null or noop
	 */
	public static final StateBus fromContextOrThrow(Context context, int busId) {
		// Null and NOOP both throw; the message holds only the context.
		StateBus bus = fromContext(context, busId);
		
		if (bus == null || bus == StateBus.NOOP) {
			throw new AssertionError(context);
		}
		return bus;
	}
}
