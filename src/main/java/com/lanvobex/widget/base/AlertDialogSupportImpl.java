/*
 * Connects host activities to their dialog activities. A host's support records its Builders by
 * serial and, through prepareShow, joins a static weak list that AlertDialogActivity searches with
 * findSupport. Commander sends dialog commands synchronously on the app bus, where the dialog
 * activity with the matching serial picks them up.
 */
package com.lanvobex.widget.base;

import common.AlertDialogSupport;
import common.DialogLauncher;

import android.app.Activity;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBusHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A host activity's dialog support and launcher: keeps the builders of the dialogs it showed by
 * serial, and sends their commands (R.id.cmd_alert_dialog, code, serial, value) on the app bus,
 * where the open AlertDialogActivity with that serial obeys them.
 */
public class AlertDialogSupportImpl implements AlertDialogSupport, DialogLauncher {
	/**
	 * Weak references let a host's support be collected while it is still listed; dead entries are
	 * pruned in prepareShow.
	 */
	private static final ArrayList<WeakReference<AlertDialogSupportImpl>> sShowing = new ArrayList<>();

	public final Activity activity;
	/**
	 * Filled by the host before it starts a dialog activity; AlertDialogActivity removes the
	 * serial's entry when it closes.
	 */
	public final HashMap<Integer, PseudoAlertDialog.Builder> builders = new HashMap<>();
	public final Commander commander = new Commander();

	public AlertDialogSupportImpl(Activity activity) {
		this.activity = activity;
	}

	/** Makes this support's builders findable by the dialog activities it is about to start. */
	@Override
	public void prepareShow() {
		synchronized (sShowing) {
			// Walking backwards lets remove(i) skip nothing. It stops at this support, so it is
			// never listed twice, and dead entries below that point stay in the list.
			for (int i = sShowing.size() - 1; i >= 0; i--) {
				AlertDialogSupportImpl support = sShowing.get(i).get();
				if (support == this) {
					return;
				}
				if (support == null) {
					sShowing.remove(i);
				}
			}
			sShowing.add(new WeakReference<>(this));
		}
	}

	/** @return the support whose host showed the dialog with this serial, or null */
	static AlertDialogSupportImpl findSupport(int serial) {
		synchronized (sShowing) {
			for (WeakReference<AlertDialogSupportImpl> ref : sShowing) {
				AlertDialogSupportImpl support = ref.get();
				// When two supports hold the same serial, the one listed first wins.
				if (support != null && support.builders.containsKey(serial)) {
					return support;
				}
			}
		}
		return null;
	}

	/** Sends at once on the app bus (R.id.bus_app) of the host's application. */
	public class Commander {
		public void send(Object sender, int what, int arg1, int arg2, Object obj) {
			// The bus is looked up on every send, and delivery happens on the caller's thread; the
			// dialog activity moves the work to its UI thread itself.
			MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app).send(sender, what, arg1, arg2, obj);
		}
	}
}
