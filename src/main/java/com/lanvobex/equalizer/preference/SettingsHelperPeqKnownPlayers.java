/*
 * Builds a settings screen with one switch per installed package listed in the known-packages
 * table, and keeps it in step with that table. Rows are read on the data API's database thread and
 * checked against the package manager. They become KnownAppInfo records, which addPreferenceFor
 * turns into switches stored in infoPrefs by package name. A toggle is held back for one second
 * and then posted on the message bus, and a later change event reloads the table to add, update or
 * drop switches. While resumed, a one-second timer rewrites every summary.
 */
package com.lanvobex.equalizer.preference;

import common.Callback;
import common.ChangeEvent;
import common.DataAPI;
import common.GrowableArray;
import common.IconDrawable;
import common.PakInfo;
import common.PakState;
import common.SimpleMap;
import common.SpannableText;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.SwitchConfigPreference;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

import java.util.Iterator;

/**
 * Notes: it uses preference.getExtras as the key-value storage to keep additional info with a preference.
 *
 */
public final class SettingsHelperPeqKnownPlayers extends SettingsHelperBase {
	/**
	 * False until the first change-event reload finishes, and cleared again by openHelp; while
	 * false, a reload copies each row's stored enabled flag onto its existing switch.
	 */
	protected boolean settingsApplied;

	/**
	 * Switches now on the screen, keyed by package name; reloads use it to find existing and
	 * vanished switches, and the refresh timer walks it.
	 */
	protected final SimpleMap<String, SwitchConfigPreferenceWInfo> infoPrefs;


	public SettingsHelperPeqKnownPlayers(SettingsActivity activity, SettingsHost host, int settingsType) {
		super(activity, host, settingsType, R.xml.settings_peq_known_players);
		infoPrefs = new SimpleMap();

		// Player states are shared via the state bus
		StateBus stateBus = StateBusHelper.fromContextMainThOrThrow(activity, R.id.state_bus);
		// Kept as the bus object itself and read by isEnabledPak on every summary update rather
		// than copied.
		knownPlayerStates = (GrowableArray<PakState>) stateBus.getObjectState(R.id.state_peq_known_players);
	}


	@Override
	public final void loadPreferences() {
		// Adds one switch per loaded package, then takes the "_empty" placeholder off the screen,
		// even when nothing was loaded.
		loadKnownPaks(new Callback() {
			@Override
			public boolean apply(Object result) {
				KnownPakQuery data = (KnownPakQuery) result;
				for (int i = 0; i < data.pakList.size; i++) {
					KnownAppInfo knownAppInfo = data.pakList.items[i];
					String pak = knownAppInfo.pak;

					addPreferenceFor(knownAppInfo, pak);
				}

				final Preference empty = findPreferenceOrNull("_empty");
				preferenceScreen.removePreference(empty);

				return true;
			}
		});
	}

	private void loadKnownPaks(final Callback<KnownPakQuery> onLoaded) {
		final PackageManager pm = activity.getPackageManager();

		DataAPI dataApi = Utils.nonNull((DataAPI) activity.getApplicationContext().getSystemService("__DataAPI"));

		// The first step fills data.pakList from the cursor, then onLoaded receives that same
		// KnownPakQuery; the task starts from a fresh query over the known-packages URI.
		dataApi.newTask().then(new Callback() {
			@Override
			public boolean apply(Object query) {
				final KnownPakQuery data = (KnownPakQuery) query;

				// Columns are read by position, so they must match the projection order given
				// below: 0 _id, 1 pak, 2 enabled, 3 last_seen, 4 name.
				Cursor pakCursor = data.cursor();
				if (pakCursor != null) {
					try {
						while (pakCursor.moveToNext()) {
							final long rowId = pakCursor.getLong(0);
							final String pak = pakCursor.getString(1);
							if (pak == null) continue;

							// Any non-zero value counts as enabled.
							final boolean enabled = pakCursor.getInt(2) != 0;
							final long lastSeen = pakCursor.getLong(3);

							Drawable icon = null;
							// The stored name is only a fallback; a resolved app's label replaces
							// it, and an empty label becomes the package name.
							CharSequence label = pakCursor.getString(4);
							boolean validApp = false;

							// If the package cannot be resolved, or loading its icon or label
							// throws, validApp stays false and the row is skipped.
							try {
								ApplicationInfo ai = pm.getApplicationInfo(pak, 0);
								if (ai == null) continue;
								icon = ai.loadIcon(pm);
								label = ai.loadLabel(pm);
								if (Utils.isEmpty(label)) label = pak;
								if (icon != null) icon = new IconDrawable(icon);
								validApp = true;
							} catch (PackageManager.NameNotFoundException e) {
								// Package is not installed, skip it
							} catch (Throwable th) {
								Log.e("SettingsHelperPeqKnownPlayers", "", th);
							}

							if (!validApp) {
								continue;
							}

							// Formatted against the current time at load; the refresh timer later
							// reformats it from the raw lastSeen.
							final CharSequence lastSeenStr = formatLastSeen(lastSeen);

							final KnownAppInfo appInfo = new KnownAppInfo(pak);
							appInfo.rowId = rowId;
							appInfo.label = label != null ? label.toString() : pak;
							appInfo.icon = icon;
							appInfo.lastSeenText = lastSeenStr;
							appInfo.lastSeen = lastSeen;
							appInfo.enabled = enabled;
							data.pakList.add(appInfo);
						}
					} finally {
						// The cursor is closed even when a row throws.
						pakCursor.close();
					}
				}

				return true;
			}
		}).then(onLoaded).runOn(dataApi.threads.dbThread)
		.start(new KnownPakQuery(new String[]{"peq_known_paks._id", "peq_known_paks.pak",
				"peq_known_paks.enabled", "peq_known_paks.last_seen", "peq_known_paks.name"}, appModel.uris.peqKnownPaksUri()));
	}

	@Override
	public final void openHelp() {
		super.openHelp();
		// The next change-event reload will again copy stored enabled flags onto the switches.
		settingsApplied = false;
	}

	protected void addPreferenceFor(KnownAppInfo knownAppInfo, String pak) {
		final SwitchConfigPreferenceWInfo knownAppPref = new SwitchConfigPreferenceWInfo(activity, null, knownAppInfo);

		knownAppPref.setTitle(knownAppInfo.label);
		updateSummary(pak, knownAppPref, Utils.emptyIfNullSequence(knownAppInfo.lastSeenText));
		knownAppPref.setIcon(knownAppInfo.icon);
		knownAppPref.setChecked(knownAppInfo.enabled);
		// Not persistent, so a toggle is not written to shared preferences; it travels only
		// through preferenceChangeListener.
		knownAppPref.setPersistent(false);
		// The key is the package name, which the refresh timer passes back to updateSummary.
		knownAppPref.setKey(pak);
		knownAppPref.setTarget("peq_known_player");
		knownAppPref.setPersistent(false);

		final Bundle extras = knownAppPref.getExtras();
		// The change listener reads pak from the extras, the refresh timer reads lastSeen, and
		// reloads overwrite lastSeen.
		extras.putString("pak", knownAppInfo.pak);
		extras.putLong("lastSeen", knownAppInfo.lastSeen);

		preferenceScreen.addPreference(knownAppPref);
		infoPrefs.put(pak, knownAppPref);

		knownAppPref.setOnPreferenceChangeListener(preferenceChangeListener);
	}

	private void updateSummary(String pak, SwitchConfigPreferenceWInfo knownAppPref, CharSequence lastSeenStr) {
		final SpannableText summary = new SpannableText();
		// A package in the shared state list shows the capture-enabled text instead of its
		// last-seen time.
		boolean enabledPak = isEnabledPak(pak);
		if (enabledPak) {
			summary.append(getActivityString(R.string.peq_kpl_capture_enabled));
		} else {
			summary.append(lastSeenStr);
		}
		final KnownAppInfo appInfo = knownAppPref.appInfo;
		// A non-null warning adds a second line: a red warning icon drawn by an ImageSpan over one
		// space, then the on/off note.
		if (appInfo.warning != null) {
			summary.append("\n");

			Drawable icon = activity.getDrawable(R.drawable.ic_warning_red_24dp);
			// An ImageSpan draws at the drawable's bounds, so they are set to its intrinsic size.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

			summary.appendSpan(" ", new ImageSpan(icon));
			summary.append("  ");
			summary.appendStyled(getActivityString(R.string.peq_kpl_apk_onoff_note), activity);
		}

		knownAppPref.setSummary(summary);
	}

	private boolean isEnabledPak(String pak) {
		final GrowableArray<PakState> states = knownPlayerStates;
		if (states != null) {
			// Null slots are skipped; a match on package name alone is enough.
			for (int i = 0; i < states.size; i++) {
				PakState state = states.items[i];
				if (state != null && Utils.stringsEqual(pak, state.pak)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Periodically refresh 'last-seen' labels
	 */
	final private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// Reformats each switch from its lastSeen extra, so the relative text moves on minute
			// by minute without a reload.
			final Iterator<SwitchConfigPreferenceWInfo> iterPrefs = infoPrefs.values();
			while (iterPrefs.hasNext()) {
				final SwitchConfigPreferenceWInfo knownAppPref = iterPrefs.next();
				if (knownAppPref == null) continue;
				final long lastSeen = knownAppPref.getExtras().getLong("lastSeen");
				final CharSequence lastSeenStr = formatLastSeen(lastSeen);
				updateSummary(Utils.emptyIfNull(knownAppPref.getKey()), knownAppPref, lastSeenStr);
			}
			// Reschedules itself, so it runs about once a second until onStopSettings removes it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public final void onResumeSettings() {
		super.onResumeSettings();
		// Starts the refresh loop one second after resume; onStopSettings removes it.
		handler.postDelayed(refreshRunnable, 1000);
	}

	@Override
	public final void onStopSettings() {
		// The pending refresh is dropped before the superclass stops.
		handler.removeCallbacks(refreshRunnable);
		super.onStopSettings();
	}

	public static CharSequence formatLastSeen(final long lastSeen) {
		final long now = System.currentTimeMillis();
		// Minute resolution with abbreviated units; a lastSeen 90 seconds before now gives 90000 /
		// 60000 = 1, so one minute ago.
		return Utils.emptyIfNullSequence(DateUtils.getRelativeTimeSpanString(lastSeen, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
	}

	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(final Preference preference, Object newValue) {
			final String pak = preference.getExtras().getString("pak");
			final boolean enabled = (Boolean) newValue;

			// Cancels a post still pending for this package, so quick toggles within a second
			// collapse into one post with the last value.
			handler.removeCallbacksAndMessages(pak);

			final Message m = Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					// arg1 carries the new state as 1 or 0 and obj the package; toggling on, off
					// and on again quickly posts a single 1.
					msgBus.post(this, R.id.peq_known_paks, enabled ? 1 : 0, 0, pak);
				}
			});
			// The package is the token that removeCallbacksAndMessages matches on the next toggle.
			m.obj = pak;
			handler.sendMessageDelayed(m, 1000);

			// Returning true lets the switch take the new value at once.
			return true;
		}
	};
	/**
	 * Set in the constructor; isEnabledPak tolerates null.
	 */
	protected GrowableArray<PakState> knownPlayerStates;

	@Override
	public final void onBusMsg(MsgBus msgBus, int msg, int arg1, int arg2, Object obj) {
		switch (msg) {
			case R.id.peq_known_paks_changed:
				// Only a ChangeEvent payload triggers a reload.
				if (obj instanceof ChangeEvent) {
					loadKnownPaks(new Callback() {
						@Override
						public boolean apply(Object result) {
							KnownPakQuery data = (KnownPakQuery) result;

							// Starts as a copy of all switches, and each package found in the load
							// is taken out, so what remains has vanished. With switches a and b
							// and a load of b and c, c is added, b is updated and a is removed.
							final SimpleMap<String, SwitchConfigPreferenceWInfo> currentPakPrefs = new SimpleMap();
							currentPakPrefs.putAll(infoPrefs);
							for (int i = 0; i < data.pakList.size; i++) {
								KnownAppInfo appInfo = data.pakList.items[i];
								String pak = appInfo.pak;

								SwitchConfigPreferenceWInfo pref = infoPrefs.get(pak);
								if (pref == null) {
									// A new switch takes the loaded enabled state whatever
									// settingsApplied is.
									addPreferenceFor(appInfo, pak);
								} else {
									currentPakPrefs.remove(pak);
									pref.getExtras().putLong("lastSeen", appInfo.lastSeen); // the periodic refresh reads it
									if (!settingsApplied) { // Sync the checked state only on the first load after entering the settings
										pref.setChecked(appInfo.enabled);
									}
								}
							}

							// Whatever is left is no longer known, drop it
							final Iterator<SimpleMap.Entry> iter = currentPakPrefs.entries();
							while (iter.hasNext()) {
								final SimpleMap.Entry entry = iter.next();
								preferenceScreen.removePreference((Preference) entry.value);
								((SimpleMap) infoPrefs).remove(entry.key);
							}

							// Later reloads leave the user's switch states alone.
							settingsApplied = true;

							return true;
						}
					});
				}
				break;
		}

		// Every message, the handled change event included, also reaches the superclass.
		super.onBusMsg(msgBus, msg, arg1, arg2, obj);
	}


	/**
	 * Per-package record built on the loader thread; enabled and warning come from PakInfo, and
	 * lastSeen is the stored millisecond time passed to formatLastSeen.
	 */
	public static class KnownAppInfo extends PakInfo {
		public long rowId;
		public long lastSeen;
		public CharSequence lastSeenText;
		public Drawable icon;

		public KnownAppInfo(String pak) {
			super(pak);
		}

		@Override
		public String toString() {
			return "KnownAppInfo [icon=" + icon + ", lastSeenStr=" + lastSeenText + ", enabled=" + enabled + ", pak=" + pak + "]";
		}
	}

	/**
	 * pakList gathers the rows the loader accepts and is read by the callbacks that follow.
	 */
	public static final class KnownPakQuery extends DataAPI.Query {
		public GrowableArray<KnownAppInfo> pakList;


		public KnownPakQuery(String[] cols, Uri uri) {
			super(cols, uri, false, null, -1);
			this.pakList = new GrowableArray(KnownAppInfo.class);
		}
	}

	/**
	 * Just wrapper around KnownAppInfo
	 */
	public static class SwitchConfigPreferenceWInfo extends SwitchConfigPreference {
		/**
		 * Fixed at construction, so a reload that keeps an existing switch does not replace the
		 * record whose warning updateSummary reads.
		 */
		final KnownAppInfo appInfo;

		public SwitchConfigPreferenceWInfo(Context context, AttributeSet attrs, KnownAppInfo appInfo) {
			super(context, attrs);
			this.appInfo = appInfo;
		}
	}
}
