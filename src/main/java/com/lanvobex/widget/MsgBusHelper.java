/*
 * Finds a MsgBus by id from a Context. fromContext searches the context for a MsgBusHost through
 * AUtils.findInContext and returns null when none is found. The OrNoop and OrThrow variants first
 * check whether the context is itself a host, then fall back to that search. OrNoop logs and
 * returns MsgBus.NOOP instead of null; OrThrow throws AssertionError for null or NOOP.
 * subscribeIfUnbound and unsubscribeQuietly treat NOOP as the unbound marker.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.Log;

import com.lanvobex.utils.AUtils;

public final class MsgBusHelper {

	private MsgBusHelper() {
	}
	public static final MsgBusHelper INSTANCE = new MsgBusHelper();

	public static final MsgBus fromContext(Context context, int busId) {
		MsgBusHost busHost = AUtils.findInContext(context, MsgBusHost.class);
		if (busHost != null) {
			return busHost.getMsgBus(busId);
		}
		
		return null;
	}
	public static final MsgBus fromContextOrNoop(Context context, int busId) {
		MsgBus bus;
		if (context instanceof MsgBusHost) {
			bus = ((MsgBusHost)context).getMsgBus(busId);
		} else {
			bus = fromContext(context, busId);
		}
		
		MsgBus noop = MsgBus.NOOP;
		// A warning is logged for both null and NOOP, but only null is replaced. A NOOP bus from
		// the host is returned as it is.
		if (bus == null || bus == noop) {
			Log.w("MsgBusHelper", "busId=" + busId);
		}
		
		if (bus == null) {
			return noop;
		}
		
		return bus;
	}
	/**
	 * @return bus that can be used safely
	 * @throws AssertionError if bus is null or noop
	 */
	public static final MsgBus fromContextOrThrow(Context context, int busId) {
		MsgBus bus;
		if (context instanceof MsgBusHost) {
			bus = ((MsgBusHost)context).getMsgBus(busId);
		} else {
			bus = fromContext(context, busId);
		}
		
		if (bus == null || bus == MsgBus.NOOP) {
			throw new AssertionError("bus=" + bus + " context=" + context);
		}
		
		return bus;
	}
	
	public static final void unsubscribeQuietly(MsgBus bus, MsgBusSubscriber subscriber) {
		if (bus != MsgBus.NOOP) {
			bus.unsubscribe(subscriber);
		}
	}
	
	/**
	 * Subscribes to the bus if it's currently NOOP.
	 */
	public static final MsgBus subscribeIfUnbound(Context context, MsgBus bus, int busId, MsgBusSubscriber subscriber) {
		if (bus == MsgBus.NOOP) {
			// A bus that is already bound comes back unchanged and is not subscribed again, so
			// repeated calls do not subscribe twice.
			return fromContextOrNoop(context, busId).subscribe(subscriber);
		}
		return bus;
	}
	
	/**
	 * An instance method, unlike the static ones. It returns null and subscribes nothing when no
	 * host is found.
	 */
	public final MsgBus subscribe(Context context, int busId, MsgBusSubscriber subscriber) {
		MsgBus bus = fromContext(context, busId);
		if (bus != null) {
			bus.subscribe(subscriber);
		}
		return bus;
	}
}
