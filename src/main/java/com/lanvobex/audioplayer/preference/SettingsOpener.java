/*
 * The application subscribes it to msg_bus and bus_main, and it turns either opening message into
 * a start of SettingsActivity in a new task.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;

/**
 * Opens the settings page that a bus message names: show_host_settings (msg_bus) with a Bundle of
 * the page's arguments, msg_main_start_fragment (bus_main) with such a Bundle or the page's target.
 */
public final class SettingsOpener implements MsgBusSubscriber {
	private final Context context;

	public SettingsOpener(Context context) {
		this.context = context;
	}

	@Override
	public void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		if(msg == R.id.show_host_settings || msg == R.id.msg_main_start_fragment) {
			// FLAG_ACTIVITY_NEW_TASK is needed because the context here is the application, not an
			// activity.
			Intent intent = new Intent(context, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(obj instanceof Bundle) {
				intent.putExtras((Bundle)obj);
			} else {
				// Any obj that is not a Bundle is taken as the target string; null gives no
				// target, and the activity then opens no page.
				intent.putExtra("target", (String)obj);
			}
			context.startActivity(intent);
		}
	}
}
