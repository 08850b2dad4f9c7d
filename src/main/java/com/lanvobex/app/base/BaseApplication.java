package com.lanvobex.app.base;

import com.lanvobex.widget.base.BasePowerWidgetApplication;

import support.AppServiceManager;

/** The Application's app layer: serves the custom system service names that the program asks for. */
public class BaseApplication extends BasePowerWidgetApplication {
	private AppServiceManager appServiceManager;

	@Override
	public void onCreate() {
		super.onCreate();
		appServiceManager = new AppServiceManager(this);
	}

	@Override
	public Object getSystemService(String name) {
		if ("RestLibrary".equals(name)) {
			return appServiceManager;
		}
		return super.getSystemService(name);
	}
}
