/*
 * Delivers int-coded messages to a list of subscribers, either synchronously on the caller's
 * thread (send) or later on the main looper (post and postQuickly). Both paths end in dispatch,
 * which walks the current subscribers and skips the sender by identity. One Handler on the main
 * looper is created lazily and shared by every bus.
 */
package com.lanvobex.widget;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A message bus: send delivers at once on the calling thread, post delivers on the main thread.
 * The sender, when it is a subscriber, does not get its own message.
 */
public class MsgBus {
	/** The bus that is bound to nothing: it holds no subscriber and drops every message. */
	public static final MsgBus NOOP = new MsgBus() {
		// Overriding subscribe to ignore its argument is what keeps NOOP's list empty, so send and
		// post reach dispatch and find nobody to call.
		@Override
		public MsgBus subscribe(MsgBusSubscriber subscriber) {
			return this;
		}
	};

	private static Handler sMainHandler;

	/**
	 * A copy-on-write list lets dispatch iterate a snapshot, so a subscriber may subscribe or
	 * unsubscribe from inside onBusMsg without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<MsgBusSubscriber> subscribers = new CopyOnWriteArrayList<>();

	public MsgBus subscribe(MsgBusSubscriber subscriber) {
		// Subscribing the same object twice still yields one delivery per message.
		subscribers.addIfAbsent(subscriber);
		return this;
	}

	public void unsubscribe(MsgBusSubscriber subscriber) {
		subscribers.remove(subscriber);
	}

	public void send(Object sender, int msg, int arg1, int arg2, Object obj) {
		dispatch(sender, msg, arg1, arg2, obj);
	}

	public void post(Object sender, int msg, int arg1, int arg2, Object obj) {
		// The arguments are captured now, but the subscriber list is read when the main looper
		// runs the lambda, so a subscriber added in between still receives the message.
		mainHandler().post(() -> dispatch(sender, msg, arg1, arg2, obj));
	}

	public void post(int msg, int arg1, int arg2, Object obj) {
		// With a null sender no subscriber is skipped.
		post(null, msg, arg1, arg2, obj);
	}

	public void postQuickly(Object sender, int msg, int arg1, int arg2, Object obj) {
		post(sender, msg, arg1, arg2, obj);
	}

	private void dispatch(Object sender, int msg, int arg1, int arg2, Object obj) {
		for (MsgBusSubscriber subscriber : subscribers) {
			// Identity, not equals, decides whether a subscriber is the sender.
			if (subscriber != sender) {
				subscriber.onBusMsg(this, msg, arg1, arg2, obj);
			}
		}
	}

	/**
	 * Synchronized so that concurrent first posts from several threads create only one Handler.
	 */
	private static synchronized Handler mainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}
}
