package com.lanvobex.audioplayer;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.equalizer.R;

/** The program's start: registers the buses that the program's parts look up. */
public class Application extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		registerMsgBuses(R.id.bus_ui, R.id.bus_app, R.id.instance_msg_bus);
		registerStateBuses(R.id.instance_state_bus);
		registerMainThreadStateBuses(R.id.state_bus);
		registerMainThreadStateBuses(R.id.bus_dsp);
	}
}
