package com.lanvobex.audioplayer;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.equalizer.R;

/** The program's start: registers the buses that the program's parts look up. */
public class Application extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		registerMsgBuses(R.id.bus_ui);
		registerMsgBuses(R.id.bus_app);
		registerMainThreadStateBuses(R.id.state_bus);
		registerMainThreadStateBuses(R.id.bus_dsp);
	}
}
