package com.lanvobex.audioplayer;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.equalizer.R;

/** The program's start: registers the buses that the program's parts look up. */
public class Application extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		registerMsgBuses(R.id.bus_ui, R.id.msg_bus, R.id.bus_main, R.id.bus_usb);
		registerMainThreadStateBuses(R.id.state_bus);
	}
}
