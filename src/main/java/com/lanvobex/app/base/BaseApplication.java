/*
 * Sets up the default shared preferences and the AppServiceManager when the application starts,
 * then hands out app-wide objects through getSystemService by name. All of them except the service
 * manager are built on first request. Any name it does not know goes to the superclass, so
 * platform services keep working.
 */
package com.lanvobex.app.base;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

import common.DataAPI;
import common.PrefsManager;
import support.AppServiceManager;

/** The Application's app layer: serves the custom system service names that the program asks for. */
public class BaseApplication extends BasePowerWidgetApplication {
	public SharedPreferences defaultPrefs;
	private PrefsManager prefsManager;
	private DataAPI dataApi;
	private NativePluginManager nativePluginManager;
	private AppServiceManager appServiceManager;

	/** @return the version written into exported settings: the app's version code */
	public static int settingsVersion(BaseApplication app) {
		try {
			// The long version code is cast to int, so only its low 32 bits are kept; a package
			// that cannot find itself gives 0.
			return (int)app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
		} catch(PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Built here rather than on request, so "RestLibrary" gives null if it is asked for before
		// onCreate.
		appServiceManager = new AppServiceManager(this);
	}

	@Override
	public Object getSystemService(String name) {
		switch (name) {
			case "RestLibrary":
				return appServiceManager;
			case "TypedPrefsManager":
				// Locking on the application makes the null check and the creation one step, so
				// two threads asking at once get the same instance.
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
