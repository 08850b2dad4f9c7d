package com.lanvobex.app.base;

import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

/** The Application's app layer: serves the custom system service names that the program asks for. */
public class BaseApplication extends BasePowerWidgetApplication {
	private NativePluginManager nativePluginManager;

	@Override
	public Object getSystemService(String name) {
		if("__NativePluginManager".equals(name)) {
			synchronized(this) {
				if(nativePluginManager == null) {
					nativePluginManager = new NativePluginManager(this);
				}
				return nativePluginManager;
			}
		}
		return super.getSystemService(name);
	}
}
