/*
 * Base helper for one settings page: loads a preference XML resource into a host that is either a
 * Fragment or the SettingsActivity, subscribes itself to the settings, preference and state
 * message buses, and gives subclasses listeners, dialogs and scrolling tools. The constructor's
 * order matters: buses and the state observer are set up first, then the preferences are loaded,
 * the "hash" argument is kept as a pending scroll target, and the title is taken from the loaded
 * screen. On resume the observer is reactivated and the pending target is scrolled to. On stop and
 * destroy the observer is released, and destroy also unsubscribes from the buses and sets
 * destroyed. Delayed runnables on the main-looper handler check that flag. The change listeners
 * turn preference edits into messages on the UI bus, either at once or debounced through one
 * shared runnable.
 */
package com.lanvobex.audioplayer.preference;

import common.ActivityHelper;
import common.AppModel;
import common.BaseThemeManager;
import common.ContextTask;
import common.HelpLauncher;
import common.PrefsCache;
import common.PrefsManager;
import common.ScrollTarget;
import common.SettingsContract;
import common.SettingsObserver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.XmlRes;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;
import com.lanvobex.widget.base.PseudoAlertDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public abstract class SettingsHelperBase implements MsgBusSubscriber, SettingsContract
{
	/**
	 * Holds the same object as activityRef; both come from the constructor's activity argument.
	 */
	public final SettingsActivity activity;
	/**
	 * Supplies the screen, the arguments and XML loading; scrollToPreference treats it as a
	 * Fragment or else casts it to SettingsActivity.
	 */
	protected final SettingsHost host;

	private MsgBus settingsBus;
	private MsgBus preferenceBus;

	public final MsgBus msgBus;
	private MsgBus stateMsgBus;

	protected final StateBus stateBus;

	public final SettingsActivity activityRef;
	public final PrefsCache prefsCache;
	public final AppModel appModel;

	/**
	 * All delayed work runs on this main-looper handler, so callbacks can fire after
	 * onDestroySettings and check destroyed first.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	private SettingsObserver settingsObserver;

	/**
	 * Scroll target set through setPendingScrollPreference; it takes priority over pendingHash and
	 * is cleared once used.
	 */
	protected Preference pendingPreference;
	/**
	 * Key from the "hash" argument, matched by findPreferenceForKey on the next
	 * scrollToPendingPreference and then cleared.
	 */
	protected String pendingHash;

	/** XML resource id of the preferences loaded by this helper. */
	public final int settingsType;

	/**
	 * Resource id whose entry name createOpenPathArgs puts under "open_path"; 0 means none.
	 */
	private int openPathResId;

	protected static int refreshDelay = 1000;

	/** Request codes of the activities that pages start for a result */
	protected static int nextRequestCode = 1;

	/**
	 * Replaced only when addOrRefreshPreferences gets a non-null screen from the host, so a failed
	 * reload keeps the previous screen.
	 */
	public PreferenceScreen preferenceScreen;

	@UiThread
	public SettingsHelperBase(final SettingsActivity activity, final SettingsHost host, final int settingsType, int openPathResId)
	{
		this.activity = activity;
		activityRef = activity;
		this.host = host;
		this.settingsType = settingsType;
		this.openPathResId = openPathResId;
		prefsCache = PrefsCache.from(activity);
		appModel = new AppModel(activity);

		// Each bus subscribed in this constructor is unsubscribed in onDestroySettings, so a new
		// subscription here needs a matching unsubscribe there.
		settingsBus = MsgBusHelper.fromContextOrThrow(activity, R.id.settings_bus);
		settingsBus.subscribe(this);

		preferenceBus = MsgBusHelper.fromContextOrThrow(activity, R.id.preference_bus);
		preferenceBus.subscribe(this);

		stateBus = StateBusHelper.fromContextMainThOrThrow(activity, R.id.state_bus);

		// The observer's task rebinds the activity state to the state bus, the same work onBusMsg
		// does for msg_settingsActivity_rebooted; it is activated here and on every resume, and
		// released on stop and destroy.
		settingsObserver = new ContextTask(activity) {
			@UiThread
			@Override
			public final void onRun()
			{
				ActivityHelper.bindState(activity, stateBus);
			}
		};

		stateMsgBus = stateBus.getStateMsgBus();
		stateMsgBus.subscribe(this);

		msgBus = MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui);

		if(settingsObserver != null)
		{
			settingsObserver.setActive(true);
		}

		// A weak reference lets the activity reach this helper without keeping it reachable.
		activity.helperRef = new WeakReference<>(this);

		// Preferences must be loaded before applyScreenTitle, which reads the title resource from
		// this screen.
		preferenceScreen = Utils.nonNull(addOrRefreshPreferences(settingsType));

		Bundle bundle = host.getArguments();
		if(bundle != null)
		{
			// An empty or missing hash leaves pendingHash null, so a later resume does not scroll.
			String hash = bundle.getString("hash");
			if(Utils.isNotEmpty(hash))
			{
				pendingHash = hash;
			}
		}

		applyScreenTitle();
	}

	/** Loads the preferences from the given XML resource and remembers the resulting screen. */
	protected final PreferenceScreen addOrRefreshPreferences(final int settingsType)
	{
		// Inflation errors are logged and swallowed, so the host may return a null or stale screen
		// below.
		try
		{
			host.addPreferencesFromResource(settingsType);
		}
		catch(Throwable e)
		{
			// Ignoring since it's better if app opens w/o settings than crash
			Log.e("SettingsHelperBase", "", e);
		}
		PreferenceScreen aPreferenceScreen = host.getPreferenceScreen();
		if(aPreferenceScreen != null)
		{
			preferenceScreen = aPreferenceScreen;
		}
		// Returns the host's screen, not the field, so callers such as showConfirmDialog see null
		// when loading failed.
		return aPreferenceScreen;
	}

	/**
	 * @return Preference root screen.
	 */
	@Override
	public final PreferenceGroup getPreferenceRoot()
	{
		return preferenceScreen;
	}

	/**
	 * Reloads values, then uses the second "/"-separated part of the activity's settings path as a
	 * key; for "audio/volume" the key is "volume", while "audio" has one part and nothing is
	 * clicked. The click happens 350 ms later and is skipped if the helper was destroyed.
	 */
	public final void scrollToHashPreference()
	{
		loadPreferences();

		String hash = activity.getSettingsPath();
		if(hash != null && hash.length() > 0)
		{
			String[] hashParts = hash.split("/");
			if(hashParts.length > 1 && !TextUtils.isEmpty(hashParts[1]))
			{
				final String key = hashParts[1].trim();
				if(!TextUtils.isEmpty(key))
				{
					final Preference preference = preferenceScreen.findPreference(key);
					if(preference != null)
					{
						// Clicks the preference named in the settings path a bit later, via reflection
						handler.postDelayed(new Runnable() {
							@UiThread
							@Override
							public void run()
							{
								if(!destroyed)
								{
									try
									{
										// getMethod finds only a public method whose parameter
										// type is exactly the screen's runtime class; any lookup
										// or invoke failure is caught and logged.
										Method m = preference.getClass().getMethod("performClick",
												preferenceScreen.getClass());
										m.invoke(preference, preferenceScreen);
									}
									catch(Throwable th)
									{
										Log.e("SettingsHelperBase", "", th);
									}
								}
							}
						}, 350);
					}

				}
			}
		}
	}

	/**
	 * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException where
	 * the caller uses the result, not here.
	 */
	@SuppressWarnings("unchecked")
	@UiThread
	public final <T extends Preference> T findPreferenceOrNull(String key)
	{
		return (T) preferenceScreen.findPreference(key);
	}

	@SuppressWarnings("unchecked")
	@UiThread
	public final <T extends Preference> T findPreferenceOrThrow(String key)
	{
		// A missing key becomes an AssertionError carrying the key, unlike findPreferenceOrNull.
		T pref = (T) preferenceScreen.findPreference(key);
		if(pref == null)
		{
			throw new AssertionError(key);
		}
		return pref;
	}

	/**
	 * Called on every scrollToHashPreference, including after a reset reloads the screen, so it
	 * must be safe to run more than once.
	 */
	@UiThread
	protected abstract void loadPreferences();

	@UiThread
	public void onPostRefresh()
	{

	}

	/**
	 * Depth-first search in which a node is checked before its children and the first match wins;
	 * a ScrollTarget can claim a key that is not its own.
	 */
	@Nullable
	private Preference findPreferenceForKey(Preference preference, CharSequence key)
	{
		if((preference instanceof ScrollTarget && ((ScrollTarget) preference).scrollToThisForKey(key))
				|| Utils.keyMatches(preference.getKey(), key))
		{
			return preference;
		}

		// Recurse groups
		if(preference instanceof PreferenceGroup)
		{
			final PreferenceGroup group = (PreferenceGroup) preference;
			final int cnt = group.getPreferenceCount();
			for(int i = 0; i < cnt; i++)
			{
				final Preference child = group.getPreference(i);
				if(child != null)
				{
					Preference pref = findPreferenceForKey(child, key);
					if(pref != null)
						return pref;
				}
			}
		}
		return null;
	}

	/**
	 * A title resource of 0 means the screen has no title resource, and the current title is kept.
	 */
	protected void applyScreenTitle()
	{
		int titleResId = preferenceScreen.getTitleRes();
		if(titleResId != 0)
		{
			setActionBarTitle(titleResId);
		}
	}

	/** Restarts the application, reopening this settings activity. */
	@UiThread
	public final void restartApp(boolean persist)
	{
		// Passes the activity's own intent so this settings screen is opened again before the
		// process exits.
		restartAppWith(activityRef, activityRef.getIntent(), persist);
	}

	/** Restarts the application; a null intent means no activity is started before the process exits. */
	@UiThread
	public static void restartAppWith(Activity activity, final Intent intent, final boolean persist)
	{
		// The engine-stop and shutdown messages go out before the typed preferences are flushed
		// and before the process is killed below.
		MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_service_stopEngine_immediate, 0, 0, null);
		MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_ui_service_onShutdown, 0, 0, null);

		PrefsManager tm = (PrefsManager) activity.getApplicationContext().getSystemService("TypedPrefsManager");
		tm.flush();

		if(persist)
		{
			Toast.makeText(activity, R.string.msg_settings_changes_in_effect_after_restart, Toast.LENGTH_LONG).show(); // Show after flush()
		}

		// The handler binds to the calling thread's looper. After 2000 ms the process exits
		// whether or not startActivity succeeded; a start failure is only logged.
		new Handler().postDelayed(new Runnable() {
			@UiThread
			@Override
			public void run()
			{
				if(intent != null)
				{
					try
					{
						activity.startActivity(intent);
					}
					catch(Throwable th)
					{
						Log.e("SettingsHelperBase", "", th);
					}
				}

				System.exit(0);
			}
		}, 2000);
	}

	/**
	 * Re-create the settings activity, finish and open it again to re-read settings immediately. Set <code>animate</code> to true if you want animations on re-create or false otherwise.
	 *
	 * @param animate true to animate re-create or false otherwise
	 */
	@UiThread
	public final void recreateActivity(boolean animate)
	{
		Intent intent = activity.getIntent();
		if(animate) intent.removeFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // a flag from an earlier call stays on the reused intent
		else intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// The activity is finished before the same intent is started, and
		// overridePendingTransition with 0 for both animations turns them off.
		activity.finish();
		activity.startActivity(intent);
		activity.overridePendingTransition(animate ? R.anim.fade_in : 0, animate ? R.anim.fade_out_fast : 0);
	}

	public final String getActivityString(int resId)
	{
		return activity.getString(resId);
	}

	@UiThread
	public final void postSettingChanged()
	{
		// Cancels a pending debounced run so one change does not produce both an immediate and a
		// delayed message; the message carries arg1 = 1.
		handler.removeCallbacks(settingChangedRunnable);

		MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_service_settingsChanged, 1, 0, null);
	}

	/**
	 * Removes any previous callbacks, then posts a scheduled runnable with 1 sec delay.
	 * This is useful when posting some msg on slider change - then you don't want to msg about each change.
	 * On finish dragging you call this method and the already-registered callback is removed, and the new one to be scheduled in 1 sec.
	 */
	@UiThread
	public final void scheduleSettingChanged()
	{
		// Each call restarts the 1000 ms window: three changes 300 ms apart give one message 1000
		// ms after the last change.
		handler.removeCallbacks(settingChangedRunnable);

		handler.postDelayed(settingChangedRunnable, 1000L);
	}

	private Runnable settingsMsgRunnable = new Runnable() {
		@UiThread
		@Override
		public void run()
		{
			MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_ui_settingsChanged, 0, 0, null);
		}
	};

	/**
	 * Returning true from a change listener lets the Preference store the new value; every
	 * listener below does the same.
	 */
	private Preference.OnPreferenceChangeListener settingsMsgListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_ui_settingsChanged, 0, 0, null);

			return true;
		}
	};

	/**
	 * removeCallbacks matches by instance, so this one runnable must be the token for both posting
	 * and cancelling.
	 */
	public final Runnable settingChangedRunnable = new Runnable() {
		@Override
		@UiThread
		public void run()
		{
			postSettingChanged();
		}
	};

	/**
	 * Immediate variant for discrete changes; scheduleSettingChangedListener below is the
	 * debounced one for frequent changes such as slider moves.
	 */
	protected final Preference.OnPreferenceChangeListener settingChangedListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			postSettingChanged();

			return true;
		}
	};

	protected final Preference.OnPreferenceChangeListener scheduleSettingChangedListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			scheduleSettingChanged();

			return true;
		}
	};

	/**
	 * Posts on the settings bus, which this helper itself subscribes to, with "settings" as the
	 * message object.
	 */
	private Preference.OnPreferenceChangeListener settingsBusMsgListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			MsgBusHelper.fromContextOrThrow(activity, R.id.settings_bus).post(R.id.msg_settings_bus_changed, 0, 0, "settings");

			return true;
		}
	};

	/**
	 * The positive button leaves the dialog open so it can later turn into a toast. Its order is
	 * onBeforeRefresh, onConfirm, reload, scroll, onPostRefresh, onDone, then the toast after 51
	 * ms; if the reload gives no screen, the activity is finished instead. Cancel has no listener.
	 */
	@UiThread
	@Override
	public final void showConfirmDialog(final int settingsType, final int messageRes, final Runnable onConfirm, final Runnable onDone)
	{
		new PseudoAlertDialog.Builder(activity)
				.setTitle(R.string.title_rise_alert)
				.setMessage(messageRes)
				.setDismissOnPositive(false)
				.setPositiveButton(R.string.butn_ok, new DialogInterface.OnClickListener() {
					@UiThread
					@Override
					public void onClick(final DialogInterface di, int which)
					{
						onBeforeRefresh();

						onConfirm.run();

						// addPreferencesFromResource adds to an existing screen, so the screen is
						// cleared first to get a fresh one showing the new values.
						host.setPreferenceScreen(null);
						if(addOrRefreshPreferences(settingsType) != null)
						{
							scrollToHashPreference();
							onPostRefresh();

							if(onDone != null)
							{
								onDone.run();
							}
							handler.postDelayed(new Runnable() {
								@Override
								@UiThread
								public void run()
								{
									((PseudoAlertDialog) di).toToast(getActivityString(R.string.ui_settings_values_reset));
								}
							}, 51);
						}
						else
						{
							Log.e("SettingsHelperBase", "failed addOrRefreshPreferences", new Exception());

							activityRef.finish();
						}
					}
				}).setNegativeButton(R.string.butn_cancel, null).create().show();
	}

	@UiThread
	public void onBeforeRefresh()
	{
	}

	/**
	 * Resets all persistent preferences to defaults.
	 */
	@UiThread
	public final void resetToDefaults(final Runnable onReset, final Runnable onDone)
	{
		// Removes every persistent key under the screen, then writes the XML defaults back;
		// readAgain true forces this even if defaults were applied before. apply() updates the
		// in-memory values at once, so the reload sees the cleared values.
		showConfirmDialog(settingsType, R.string.msg_reset_settings_to_defaults, new Runnable() {
			@UiThread
			@Override
			public void run()
			{
				SharedPreferences.Editor editor = preferenceScreen.getSharedPreferences().edit();
				clearPersistent(preferenceScreen, editor);
				editor.apply();

				// Finally, re-set default prefs so in case they are all cleared we return to defaults
				PreferenceManager.setDefaultValues(activity.getApplicationContext(),
						PrefsManager.defaultsFor(activity), PrefsManager.sharedName(),
						settingsType, /*readAgain*/true);

				if(onReset != null)
				{
					onReset.run();
				}
			}
		}, onDone);
	}

	/** Clears persistent preferences of the given group and its subgroups, like in resetToDefaults(). */
	@UiThread
	protected final void clearPersistent(PreferenceGroup root, SharedPreferences.Editor editor)
	{
		// Recurses into every group, also removing the group's own key when it is persistent; for
		// a non-persistent category holding a persistent switch "x", only "x" is removed.
		final int cnt = root.getPreferenceCount();
		for(int i = 0; i < cnt; i++)
		{
			Preference preference = root.getPreference(i);

			if(preference.isPersistent())
			{
				editor.remove(preference.getKey());
			}
			if(preference instanceof PreferenceGroup)
			{
				clearPersistent((PreferenceGroup) preference, editor);
			}
		}
	}

	@UiThread
	protected final void setActionBarTitle(int titleRes)
	{
		// Falls back to the activity title when there is no action bar.
		ActionBar actionBar = activity.getActionBar();
		if(actionBar != null)
		{
			actionBar.setTitle(titleRes);
		}
		else
		{
			activityRef.setTitle(titleRes);
		}
	}

	@UiThread
	public void onResumeSettings()
	{
		// Reactivates the observer released in onStopSettings before subclasses run onAfterResume.
		if(settingsObserver != null)
		{
			settingsObserver.setActive(true);
		}

		onAfterResume();
	}

	/**
	 * To be overridden. The base version scrolls to the pending preference.
	 */
	@UiThread
	protected void onAfterResume()
	{
		scrollToPendingPreference();
	}

	@Override
	@UiThread
	final public void setPendingScrollPreference(Preference pref)
	{
		pendingPreference = pref;
	}

	/**
	 * Scrolls to the pending preference or to the preference matching the pending hash.
	 *
	 * Note: also called in scheduleScrollToPending()
	 */
	@UiThread
	protected void scrollToPendingPreference()
	{
		// A pending preference wins and also discards any pending hash. A hash is cleared even
		// when no preference matches it, so it is tried only once. When neither is set, nothing
		// changes.
		if(destroyed) return;

		if(pendingPreference != null)
		{
			scrollToPreference(pendingPreference);
			pendingPreference = null;
		}
		else if(pendingHash != null)
		{
			final Preference pref = findPreferenceForKey(preferenceScreen, pendingHash);

			if(pref != null)
			{
				scrollToPreference(pref);
			}
		}
		else
		{
			return;
		}
		pendingHash = null;
	}

	// Scheduled scroll if on new opening we request some scroll
	@UiThread
	protected final void scheduleScrollToPending()
	{
		// Posts the scroll 32 ms later, and only if a target is pending.
		boolean pending = pendingPreference != null || pendingHash != null;
		if(pending)
		{
			handler.postDelayed(new Runnable() {
				@UiThread
				@Override
				public void run()
				{
					scrollToPendingPreference();
				}
			}, 32);
		}
	}

	@UiThread
	public void onStopSettings()
	{
		if(settingsObserver != null)
		{
			settingsObserver.release();
		}
	}

	/**
	 * Set only by onDestroySettings; delayed callbacks read it to stop touching views after
	 * teardown.
	 */
	public boolean destroyed;

	@UiThread
	public void onDestroySettings()
	{
		// msgBus was never subscribed, so only these three buses are unsubscribed.
		settingsBus.unsubscribe(this);
		preferenceBus.unsubscribe(this);

		stateMsgBus.unsubscribe(this);

		pendingPreference = null;
		pendingHash = null;
		destroyed = true;

		if(settingsObserver != null)
		{
			settingsObserver.release();
		}
	}

	/*-------- Status stuff -------- */

	public final void showStatusDialog()
	{
		BaseThemeManager.get(activity).showStatus();
	}

	@UiThread
	protected final void postRefreshStatus()
	{
		// Deferred to a later main-loop pass so the change listener returns first and
		// refreshStatus sees the value the Preference stores after the listener accepts it.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				refreshStatus();
			}
		});
	}

	@UiThread
	protected final void refreshStatus()
	{
		// Refreshes the theme manager before showing its status.
		BaseThemeManager.get(activity).refresh();
		showStatusDialog();
	}

	@UiThread
	public final void postSettingsMsg()
	{
		MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_ui_settings, 0, 0, null);
	}

	public Preference.OnPreferenceChangeListener showStatusListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			showStatusDialog();

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener refreshStatusListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			postRefreshStatus();

			return true;
		}
	};

	private Preference.OnPreferenceChangeListener postSettingsMsgListener = new Preference.OnPreferenceChangeListener() {
		@UiThread
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			postSettingsMsg();

			return true;
		}
	};

	private Runnable refreshMsgRunnable = new Runnable() {
		@Override
		public void run()
		{
			MsgBusHelper.fromContextOrThrow(activity, R.id.bus_ui).post(R.id.msg_ui_refreshActivity, 0, 0, null);
		}
	};

	@UiThread
	public final void showMessageDialog(final String title, final CharSequence message, final String toastMessage,
			final String posBtnText, final Runnable onConfirm)
	{
		// With a toast message, the positive button keeps the dialog open and turns it into a
		// toast 51 ms after onConfirm runs. Without one, the dialog closes as usual. onConfirm may
		// be null.
		final String cancel = getActivityString(R.string.butn_cancel);

		PseudoAlertDialog.Builder dialog = new PseudoAlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);

		if(toastMessage != null)
		{
			dialog.setDismissOnPositive(false);
		}

		dialog.setPositiveButton(posBtnText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, int which)
			{
				if(onConfirm != null)
				{
					onConfirm.run();
				}
				if(toastMessage != null)
				{
					handler.postDelayed(new Runnable() {
						@Override
						@UiThread
						public void run()
						{
							((PseudoAlertDialog) di).toToast(toastMessage);
						}
					}, 51);
				}
			}
		});

		dialog.setNegativeButton(cancel, null);

		dialog.create().show();
	}

	@UiThread
	public final void showInfoDialog(int titleRes, int textRes)
	{
		PseudoAlertDialog.Builder dialog = new PseudoAlertDialog.Builder(activity);

		dialog.setTitle(titleRes);
		dialog.setMessage(textRes);
		dialog.setPositiveButton(R.string.butn_ok, null);

		dialog.create().show();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	@UiThread
	public void openHelp()
	{
		HelpLauncher.open(activity);
	}

	/**
	 * Finds the list as android.R.id.list in the fragment's view or from SettingsActivity, and
	 * matches adapter items by identity. Nothing happens when the list, the adapter or the
	 * preference is missing. For item 5 of 10 the selection is 4.
	 */
	public final void scrollToPreference(final Preference preference)
	{
		final ListView view;
		if(host instanceof Fragment)
		{
			final View fragmentView = ((Fragment) host).getView();
			view = fragmentView != null ? (ListView) fragmentView.findViewById(android.R.id.list) : null;
		}
		else
		{
			view = ((SettingsActivity) host).getListView();
		}
		if(view == null) return;

		ListAdapter adapter = view.getAdapter();
		if(adapter == null) return;

		final int cnt = adapter.getCount();
		for(int i = 0; i < cnt; i++)
		{
			if(preference == adapter.getItem(i))
			{
				// The 1st and last preference are selected directly, others keep the previous item visible above them
				if(i == 0 || i == cnt - 1)
				{
					view.setSelection(i);
				}
				else
				{
					view.setSelection(i - 1);
				}
				final int position = i;
				// Animate background to draw attention to preference after scroll
				handler.postDelayed(new Runnable() {

					@UiThread
					@Override
					public void run()
					{
						if(destroyed) return;

						// Child views exist only for visible rows; with the target at 5 and the
						// first visible row 3, the row is child 2.
						final int firstPosition = view.getFirstVisiblePosition();

						final int wantedChild = position - firstPosition;

						// If scrolling left the row off screen, the highlight is skipped.
						if(position < firstPosition || position > firstPosition + view.getChildCount() - 1)
						{
							return;
						}
						final Drawable defaultBg;
						View pref = view.getChildAt(wantedChild);
						if(pref != null)
						{
							try
							{
								defaultBg = pref.getBackground();

								Drawable fromDrawable = defaultBg != null ? defaultBg : new ColorDrawable();

								TypedArray sel = activity.obtainStyledAttributes(new int[]{
										android.R.attr.colorControlHighlight});

								// A highlight color of 0 skips the animation; otherwise the row
								// fades to it over 250 ms and back 350 ms after the start.
								if(sel.getColor(0, 0) != 0)
								{
									final TransitionDrawable td = new TransitionDrawable(new Drawable[]{fromDrawable,
											new ColorDrawable(sel.getColor(0, 0))});

									pref.setBackground(td);

									td.startTransition(250); // Background animation for highlighting scrolled to prefs

									handler.postDelayed(new Runnable() {
										@UiThread
										@Override
										public void run()
										{
											if(!destroyed)
											{
												td.reverseTransition(250);
											}
										}
									}, 350);
								}
								sel.recycle();
							}
							catch(Throwable th)
							{
								Log.e("SettingsHelperBase", "", th);
							}
						}
					}
				}, 500);
				break;
			}
		}
	}

	@UiThread
	protected final void finishWithEmptyScreen()
	{
		// Empties the screen before finishing.
		preferenceScreen.removeAll();
		activityRef.finish();
	}

	@UiThread
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	@UiThread
	public void onCreateOptionsMenu(Menu menu)
	{

	}

	public final void showTypedPrefs()
	{
		((PrefsManager) Utils.nonNull(activityRef.getApplicationContext().getSystemService("TypedPrefsManager"))).flush();
	}

	/**
	 * Returns the resource entry name, for example "foo" for an id declared as foo, under
	 * "open_path"; returns null for 0 or when the lookup throws.
	 */
	protected Bundle createOpenPathArgs()
	{
		int openPathResId = this.openPathResId;
		if(openPathResId != 0)
		{
			try
			{
				String id = activity.getResources().getResourceEntryName(openPathResId);
				Bundle args = new Bundle();
				args.putString("open_path", id);
				return args;
			}
			catch(Throwable th)
			{
				Log.e("SettingsHelperBase", "", th);
			}
		}
		return null;
	}

	@Override
	public final Bundle requireArguments()
	{
		// Throws AssertionError naming this helper when the host has no arguments.
		Bundle bundle = host.getArguments();
		if(bundle == null)
		{
			throw new AssertionError(this);
		}
		return bundle;
	}

	@Override
	public final int getSettingsType()
	{
		return settingsType;
	}

	@UiThread
	@Override
	public void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj)
	{
		// Only these two ids are handled here; every other message on the subscribed buses is
		// ignored.
		switch(what)
		{
			case R.id.msg_settingsActivity_rebooted:
			{
				ActivityHelper.bindState(activity, stateBus);
				break;
			}
			case R.id.msg_settingsActivity_restartApp:
			{
				activityRef.resetState(/*isAppInit*/false);
				break;
			}
		}
	}

	/**
	 * Subclasses override this to report readiness; the base always answers false.
	 */
	@UiThread
	public boolean isSettingsReady()
	{
		return false;
	}

	protected Uri resolveUri(Uri uri)
	{
		return uri;
	}

	public static class PreferenceWrap extends Preference
	{
		public PreferenceWrap(Context context)
		{
			super(context);
			notifyHierarchyChanged();
		}

		@CallSuper
		public void notifyHierarchyChangedWrap(Preference pref)
		{

		}
	}

	/**
	 * Its methods share their names with the ones on the platform's preference fragment and
	 * activity. scrollToPreference also requires the host to be a Fragment or a SettingsActivity.
	 */
	public interface SettingsHost
	{
		PreferenceScreen getPreferenceScreen();

		void setPreferenceScreen(PreferenceScreen preferenceScreen);

		void addPreferencesFromResource(@XmlRes int settingsType);

		Bundle getArguments();

		void startActivityForResult(Intent intent, int resultCode);
	}
}
