package com.lanvobex.app.base;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanvobex.widget.base.BasePowerWidgetApplication;

import common.PrefsManager;
import support.AppServiceManager;

/** The Application's app layer: serves the custom system service names that the program asks for. */
public class BaseApplication extends BasePowerWidgetApplication {
	public SharedPreferences defaultPrefs;
	private final PrefsManager prefsManager = new PrefsManager(this);
	private AppServiceManager appServiceManager;

	/** @return the version written into exported settings: the app's version code */
	public static int settingsVersion(BaseApplication app) {
		try {
			return (int)app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
		} catch(PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		appServiceManager = new AppServiceManager(this);
	}

	@Override
	public Object getSystemService(String name) {
		if ("RestLibrary".equals(name)) {
			return appServiceManager;
		}
		if("TypedPrefsManager".equals(name)) {
			return prefsManager;
		}
		return super.getSystemService(name);
	}
}
