package com.lanvobex.app.base;

import common.DataAPI;
import common.PrefsManager;

import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

/** The Application's app layer: serves the custom system service names that the program asks for. */
public class BaseApplication extends BasePowerWidgetApplication {
	private PrefsManager prefsManager;
	private DataAPI dataApi;
	private NativePluginManager nativePluginManager;

	@Override
	public Object getSystemService(String name) {
		switch (name) {
			case "TypedPrefsManager":
				synchronized (this) {
					if (prefsManager == null) {
						prefsManager = new PrefsManager(this);
					}
					return prefsManager;
				}
			case "__DataAPI":
				synchronized (this) {
					if (dataApi == null) {
						dataApi = new DataAPI(this);
					}
					return dataApi;
				}
			case "__NativePluginManager":
				synchronized (this) {
					if (nativePluginManager == null) {
						nativePluginManager = new NativePluginManager(this);
					}
					return nativePluginManager;
				}
			default:
				return super.getSystemService(name);
		}
	}
}
