/*
 * At start, registers the message buses, subscribes the settings opener and the known-player
 * switch store to them, then registers the main-thread state buses. The buses must be registered
 * before getMsgBus and getStateBus can return them, which fixes this order.
 */
package com.lanvobex.audioplayer;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.preference.SettingsOpener;
import com.lanvobex.equalizer.PeqDataProvider;
import com.lanvobex.equalizer.R;

/** The program's start: registers the buses that the program's parts look up. */
public class Application extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		registerMsgBuses(R.id.bus_ui, R.id.bus_app, R.id.instance_msg_bus, R.id.msg_bus, R.id.bus_main, R.id.bus_usb);
		SettingsOpener settingsOpener = new SettingsOpener(this);
		getMsgBus(R.id.msg_bus).subscribe(settingsOpener);
		getMsgBus(R.id.bus_main).subscribe(settingsOpener);
		// Turns the known players page's switch messages into updates of the equalizer's data.
		getMsgBus(R.id.bus_ui).subscribe(PeqDataProvider.knownPakSwitchStore(this));
		registerMainThreadStateBuses(R.id.state_bus, R.id.bus_dsp);
		// The instance state is the main state bus: the settings screen binds its activity there.
		registerStateBus(R.id.instance_state_bus, getMainThreadRegistry().getStateBus(R.id.state_bus));
	}
}
