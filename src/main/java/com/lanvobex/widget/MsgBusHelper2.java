package com.lanvobex.widget;

import android.content.Context;
import android.util.Log;

/**
 * The same as {@link MsgBusHelper} but resolves buses from the global {@link BusRegistry}
 */
public final class MsgBusHelper2 {

	private MsgBusHelper2() {
	}
	public static final MsgBusHelper2 INSTANCE = new MsgBusHelper2();

	/**
	 * The context is ignored; every lookup goes to BusRegistry.
	 */
	public static final MsgBus fromContext(Context context, int busId) {
		return BusRegistry.INSTANCE.getMsgBus(busId);
	}
	
	public static final MsgBus fromContextOrNoop(Context context, int busId) {
		MsgBus bus = BusRegistry.INSTANCE.getMsgBus(busId);
		MsgBus noop = MsgBus.NOOP;
		// A NOOP result is logged with the busId before being returned.
		if (bus == noop) {
			Log.w("MsgBusHelper2", "busId=" + busId);
			return noop;
		}
		return bus;
	}
	/**
	 * @return bus that can be used safely
	 * @throws AssertionError if bus is noop
	 */
	public static final MsgBus fromContextOrThrow(Context context, int busId) {
		MsgBus bus = BusRegistry.INSTANCE.getMsgBus(busId);
		// Throws AssertionError when the registry gives NOOP, with the context in the message.
		if (bus == MsgBus.NOOP) {
			throw new AssertionError("bus=" + bus + " context=" + context);
		}
		return bus;
	}
	
	public final MsgBus subscribe(Context context, int busId, MsgBusSubscriber subscriber) {
		MsgBus bus = fromContext(context, busId);
		// The null check mirrors MsgBusHelper.subscribe.
		if (bus != null) {
			bus.subscribe(subscriber);
		}
		return bus;
	}
}
