/*
 * The callback a MsgBus calls for each message it delivers, except on the subscriber that sent it.
 */
package com.lanvobex.widget;

public interface MsgBusSubscriber {
	void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj);
}
