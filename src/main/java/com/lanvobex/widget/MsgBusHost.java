/*
 * Lets code that holds a host look up a message bus by integer id.
 */
package com.lanvobex.widget;

/** An Activity or the Application that owns message buses by id. */
public interface MsgBusHost {
	MsgBus getMsgBus(int busId);
}
