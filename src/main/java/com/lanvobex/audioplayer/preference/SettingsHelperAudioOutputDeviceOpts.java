/*
 * Builds the settings screen for one output plugin on one output device, and supplies search-index
 * entries for the same options. onPostRefresh reads "uniqName" and "device" from the host
 * arguments and asks OutputInternalHelper for an option bitmask and for sample-rate and
 * sample-format masks. It then shows, hides or rekeys each preference under a key prefix specific
 * to that plugin and device. Edits post a device-change message on the USB bus. Refresh messages
 * from the main bus are debounced through refreshRunnable, and a RESULT_OK return from
 * OutputDeviceActivity refreshes the screen at once. SearchIndexer lists the visible output
 * plugins and their devices when it is constructed, and indexTag then emits entries only for
 * devices that offer the tagged option.
 */
package com.lanvobex.audioplayer.preference;

import common.BtUtils;
import common.DeviceFlags;
import common.DeviceMsg;
import common.GrowableArray;
import common.HtmlUtils;
import common.IntentHelper;
import common.NameUtils;
import shared.OutputActions;
import common.OutputDeviceActivity;
import shared.OutputNames;
import shared.PluginRecord;
import common.SearchIndexerBase;
import common.SettingsArgs;
import common.SettingsFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.OutputInternalHelper;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.BasePowerWidgetApplication;
import com.lanvobex.widget.base.PseudoAlertDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public final class SettingsHelperAudioOutputDeviceOpts extends SettingsHelperBase {
	/**
	 * One plugin and device pair captured at index time. It holds the settings URI, the display
	 * label, the per-device key prefix, the option bitmask, and whether more than one sample rate
	 * or format can be chosen.
	 */
	static class OutputOption {
		public String uri;
		public String label;
		public String uniqName;
		public String prefix;
		public long opts;
		public boolean hasSampleRates;
		public boolean hasSampleFormats;

		@Override
		public String toString() {
			// Debug text only; opts is printed in hex so its bit flags can be read directly.
			return getClass().getSimpleName() + " uri=" + uri + " opts=0x" + Long.toHexString(opts) + " uniqName=" + uniqName + " prefix=" + prefix
					+ " hasSampleRates=" + hasSampleRates + " hasSampleFormats=" + hasSampleFormats;
		}
	}

	/**
	 * Search indexer entry.
	 */
	public static class SearchIndexer extends SearchIndexerBase {
		/**
		 * Filled only by the constructor and read by indexTag for every tag, so the entries
		 * reflect the plugins present when this indexer was created.
		 */
		private final GrowableArray<OutputOption> outputs = new GrowableArray<>(OutputOption.class);

		/**
		 * A plugin contributes one OutputOption per set bit among the low six bits of its device
		 * mask. It must not be hidden or disabled, must resolve to a NativePluginInfo, and must
		 * report a mask other than -1.
		 */
		public SearchIndexer(Context context) {
			super(context);

			// Let's create meta data for all the indexTag calls
			NativePluginManager nativePluginManager = (NativePluginManager)Utils.nonNull(this.context.getApplicationContext().getSystemService("__NativePluginManager"));
			ArrayList<PluginRecord> plugins = new ArrayList<>();
			nativePluginManager.collectPlugins(plugins, new int[]{NativePluginManager.TYPE_OUTPUT});
			// The URI and label builders are reused across both loops. Each level records its
			// length and truncates back to it with setLength, so
			// "audio_output_device_opts?uniqName=" stays and only the plugin name and device key
			// are replaced each time.
			final StringBuilder uri = new StringBuilder();
			uri.append("audio_output_device_opts?uniqName=");
			int uriUniqNameIdx = uri.length();
			final StringBuilder label = new StringBuilder();
			// This is 0 because label starts empty, so truncating to it clears the label for each
			// plugin.
			int labelPluginIdx = label.length();
			for(int i = 0; i < plugins.size(); i++) {
				PluginRecord record = plugins.get(i);
				if(record.hidden || record.disabled) continue;
				NativePluginInfo plugin = nativePluginManager.findPlugin(record.uniqName);
				if(plugin == null) continue;
				int mask = OutputInternalHelper.getSupportedDevices(plugin.id);
				// A mask of -1 means the plugin reports no device information, so it gets no
				// entries at all.
				if(mask == -1) continue;
				uri.setLength(uriUniqNameIdx);
				uri.append(plugin.uniq_name);
				uri.append("&device=");
				int uriDeviceIdx = uri.length();
				label.setLength(labelPluginIdx);
				label.append(record.getTitle(context));
				label.append(" / ");
				int labelDeviceIdx = label.length();
				// Device ids 0 to 5 map to bits 1<<0 through 1<<5. For example, a mask of 0b000101
				// yields entries for devices 0 and 2 only.
				for(int dvc = 0; dvc < 6; dvc++) {
					int flag = 1 << dvc;
					if((mask & flag) == 0) continue;
					String device = OutputNames.keyFor(dvc);
					uri.setLength(uriDeviceIdx);
					uri.append(device);
					label.setLength(labelDeviceIdx);
					label.append(OutputNames.labelFor(context, dvc));
					OutputOption option = new OutputOption();
					option.uri = uri.toString();
					option.prefix = OutputActions.prefixFor(plugin.uniq_name, device);
					// The opts query passes no settings buffer here, whereas onPostRefresh passes
					// the stored settings. A result of -1 is treated as no flags set.
					long opts = OutputInternalHelper.getOpts(plugin.id, dvc, null);
					if(opts == -1) opts = 0;
					option.opts = opts;
					option.uniqName = record.uniqName;
					option.label = label.toString();
					// A bit count above 1 means the user has a real choice. With a single rate or
					// format, indexTag indexes the matching static summary instead.
					option.hasSampleRates = Integer.bitCount(OutputInternalHelper.rateMask(plugin.id, dvc)) > 1;
					option.hasSampleFormats = Integer.bitCount(OutputInternalHelper.formatMask(plugin.id, dvc)) > 1;
					outputs.add(option);
				}
			}
		}

		@Override
		public final void indexTag(String target, String hash, AttributeSet attrs, String intentAction, String title, String summary, String keywords, int iconResourceId) {
			for(int o = 0; o < outputs.size; o++) {
				OutputOption output = outputs.items[o];
				boolean usePrefix = true;
				switch(title) {
					case "no_headroom":
						// These bits match the flags setupFlagPref tests for the same keys: 0x20
						// is 32, 0x80 is 128, 0x2000 is 8192, 0x100000 is 1048576 and 0x40000 is
						// 262144. Search therefore only lists options the screen keeps.
						if((output.opts & 0x20L) == 0) continue;
						break;
					case "float":
						if((output.opts & 0x80L) == 0) continue;
						break;
					case "no_duck":
						if((output.opts & 0x2000L) == 0) continue;
						break;
					case "no_af":
						if((output.opts & 0x100000L) == 0) continue;
						break;
					case "oem_variant":
						if((output.opts & 0x40000L) == 0) continue;
					break;

					case "sample_rate":
						if(!output.hasSampleRates) continue;
						break;
					case "sample_fmt":
						if(!output.hasSampleFormats) continue;
						break;


					// static summaries are indexed without the device prefix, and only when there is no selectable variant
					case "sample_rate_static":
						if(output.hasSampleRates) continue;
						usePrefix = false;
						break;
					case "sample_bits_static":
						if(output.hasSampleFormats) continue;
						usePrefix = false;
						break;

					case "cc_force_aa":
						// Only CC plugin
						if(!"com.lanvobex.audioplayer/output.cc".equals(output.uniqName)) continue;
						break;
				}
				// For example, prefix plus "no_duck" equals the key setupFlagPref moves that
				// preference to. The static summaries use the bare title, because their keys are
				// never rekeyed.
				super.indexTag(Utils.nonNull(output.uri), hash, attrs, Utils.nonNull(output.label), usePrefix ? Utils.nonNull(output.prefix) + title : title, summary, keywords, iconResourceId);
			}
		}
	}

	private static final String KEY_CC_FORCE_AA = "cc_force_aa";

	private static final String KEY_BUFFER_SIZE = "buffer_size";

	/**
	 * Allocated from nextRequestCode when the class is initialized; onActivityResult matches
	 * results against it.
	 */
	protected static final int REQUEST_DEVICE_OPTS = nextRequestCode++;

	/**
	 * Target of the debounced refresh. It checks destroyed because it runs 500 ms after being
	 * posted, possibly after this helper has been torn down.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if(!destroyed) onPostRefresh();
		}
	};

	private int pendingRefreshCount;

	/**
	 * Static and created on first use, so each plugin uniq name triggers the oversampling warning
	 * at most once in the process, across all instances of this screen.
	 */
	private static HashSet<String> shownWarnings;

	/**
	 * Set in onPostRefresh; scrollToPendingPreference uses it to map a search hash without a
	 * prefix onto a rekeyed preference.
	 */
	private String devicePrefix;

	protected SettingsHelperAudioOutputDeviceOpts(SettingsActivity activity, SettingsHost host, int settingsType) {
		super(activity, host, settingsType, settingsType);
	}

	@Override
	public final void onPostRefresh() {
		Bundle args = host.getArguments();
		String device = args.getString("device");
		int deviceId = OutputNames.indexOf(device);

		NativePluginManager nativePluginManager = (NativePluginManager)Utils.nonNull(activity.getApplication().getSystemService("__NativePluginManager"));
		String uniqName = args.getString("uniqName");
		NativePluginInfo plugin = findPluginInfo(nativePluginManager, uniqName);
		// Without a plugin and a known device the screen has no meaning. It is emptied, the
		// activity finishes, and the audio outputs fragment is requested; the base refresh and
		// pending scroll still run, as they do on the normal path.
		if(plugin == null || device == null || device.length() == 0 || deviceId == -1) {
			Log.e("SettingsHelperAudioOutputDeviceOpts", "got plugin=" + plugin + " uniqName=" + uniqName + " device=" + device + " deviceId=" + deviceId, new Exception());
			preferenceScreen.removeAll();
			activityRef.finish();

			MsgBusHelper.fromContextOrThrow(activity, R.id.bus_main).post(R.id.msg_main_start_fragment, 0, 0, "audio_outputs"/*fragmentKey*/);
			super.onPostRefresh();
			scheduleScrollToPending();
			return;
		}

		// 255 lies outside the 0 to 5 range the indexer uses, so the rate and format summaries
		// show "-" unless this plugin is the current output muxer.
		int activeDeviceId = 255;
		boolean activeOutput = stateBus.getIntState(R.id.state_current_output_muxer_index) == plugin.id;
		if(activeOutput) {
			activeDeviceId = stateBus.getIntState(R.id.state_current_output_device_id);
		}

		SharedPreferences sp = preferenceScreen.getSharedPreferences();

		// The stored settings for this plugin and device are written into a buffer and passed to
		// getOpts, so the flags reflect the current configuration.
		ByteBuffer outputSettings = OutputActions.newBuffer();
		OutputActions.putSettings(outputSettings, sp, plugin.uniq_name, device);

		long opts = OutputInternalHelper.getOpts(plugin.id, deviceId, outputSettings.array());
		if(opts == -1) opts = 0;
		long outputOpts = opts;
		final int sampleRateMask = OutputInternalHelper.rateMask(plugin.id, deviceId);
		final int sampleFormatsMask = OutputInternalHelper.formatMask(plugin.id, deviceId);

		// Resource ids are found by name, "pa_output_" plus the short name and "device_" plus the
		// device key; getIdentifier returns 0 when no such string exists.
		String shortName = NameUtils.shortName(plugin.uniq_name);
		final String pluginLabel = "pa_output_" + shortName;
		int pluginLabelId = activity.getResources().getIdentifier(pluginLabel, "string", ((BasePowerWidgetApplication)activity.getApplicationContext()).getResPackage());

		String deviceLabel = "device_" + device;
		int deviceTitleId = activity.getResources().getIdentifier(deviceLabel, "string", ((BasePowerWidgetApplication)activity.getApplicationContext()).getResPackage());
		setActionBarTitle(deviceTitleId);

		// This info row is kept only for device 2, the Bluetooth case. Clicking it opens the audio
		// device settings at the dvc_bt_msg anchor without a back-stack entry.
		final Preference btPref = findPreferenceOrNull("bt_dvc_msg");
		if(btPref != null) {
			if(deviceId != 2) {
				preferenceScreen.removePreference(btPref);
			} else {
				StringBuilder sb = new StringBuilder();
				// The external-device message takes precedence; only otherwise does
				// BtUtils.isBtActive choose between the active and inactive messages.
				sb.append(DeviceFlags.isExternal ? activity.getString(R.string.bt_device_external)
						: (BtUtils.isBtActive() ? activity.getString(R.string.bt_device_active) : activity.getString(R.string.bt_device_inactive)));
				sb.append("<br><br>").append(getActivityString(R.string.bt_device_tap2more));
				btPref.setSummary(HtmlUtils.fromHtml(sb.toString(), 0));
				btPref.setIcon(activity.getDrawable(R.drawable.ic_action_info));
				btPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Bundle args = SettingsArgs.fromUri(Uri.parse("settings/audio_dvc?no_backstack=1#dvc_bt_msg"));
						MsgBusHelper.fromContextOrThrow(activity, R.id.bus_main).postQuickly(this, R.id.msg_main_start_fragment, 0/*arg2*/, 0/*arg3*/, args/*obj*/);
						return true;
					}
				});
			}
		}

		final boolean hasOutputRates = sampleRateMask != 0; // bit 31 (auto rate) makes the mask negative
		// A device's default output is stored under "output_" plus the device key as the chosen
		// plugin's uniq name. When that value is empty, OutputActions supplies the per-device
		// default.
		String prefKey = "output_" + device;
		String defaultOutput = sp.getString(prefKey, null);
		if(TextUtils.isEmpty(defaultOutput)) {
			defaultOutput = OutputActions.defaultUniqName(deviceId);
		}

		SwitchStringPreference outputsPref = (SwitchStringPreference)preferenceScreen.findPreference("output_switch");
		if(outputsPref == null) {
			// fallback to the previous key value, to not break Search Shortcuts
			outputsPref = (SwitchStringPreference)preferenceScreen.findPreference(prefKey);
		}
		if(outputsPref != null) {
			// For device 5 with the cc plugin, the default-output switch is replaced by a link to
			// the player UI tweaks screen at the cc_button anchor. Order -1 places the link first.
			if(deviceId == 5 && "com.lanvobex.audioplayer/output.cc".equals(plugin.uniq_name)) {
				preferenceScreen.removePreference(outputsPref);

				Preference customizableUiButton = new Preference(activity);
				customizableUiButton.setTitle(R.string.cap_configure_cc_buttons);
				customizableUiButton.setSummary(R.string.summ_configure_cc_buttons);
				customizableUiButton.setPersistent(false);
				customizableUiButton.setKey("configure_cc_button");
				customizableUiButton.setOrder(-1);
				customizableUiButton.setFragment(SettingsFragment.class.getCanonicalName());
				Bundle extras = customizableUiButton.getExtras();
				extras.putString("target", "ui_tweaks_player");
				extras.putString("hash", "cc_button");
				preferenceScreen.addPreference(customizableUiButton);
			} else {

				// formatBoldArgs puts the plugin label into %1$s and the device title into %2$s,
				// both in bold.
				outputsPref.setSummary(formatBoldArgs(activity.getString(R.string.pref_dvc_n_output_summ), activity.getString(pluginLabelId), activity.getString(deviceTitleId)));
				outputsPref.setOnPreferenceChangeListener(createDeviceChangeListener(activity, plugin.uniq_name, device, deviceId, outputOpts, hasOutputRates, pluginLabelId));
				// Rekeyed to prefKey with this plugin's uniq name as its "on" value, so checking
				// the switch stores that name as the device's default output. The checked state
				// mirrors whether this plugin is the current default.
				outputsPref.setKey(prefKey);
				outputsPref.setBooleanStringValue(plugin.uniq_name);
				if(plugin.uniq_name.equals(defaultOutput)) {
					outputsPref.setChecked(true);
				} else {
					outputsPref.setChecked(false);
				}
				outputsPref.setPersistent(true);
			}
		}

		// Every per-device setting below is read and written under this prefix; keeping it in
		// devicePrefix lets search scrolling resolve hashes that lack the prefix.
		String prefix = this.devicePrefix = OutputActions.prefixFor(plugin.uniq_name, device);

		// Example summary: with preset 1, bufMs 40 and dspBufs 3 the result is "<preset title 1>,
		// <formatted 40 ms> x 3". A preset outside the titles array is omitted, and a dspBufs of 0
		// or 1 adds nothing.
		int bufMs = sp.getInt(prefix + "buf_ms", 0);
		int dspBufs = sp.getInt(prefix + "dsp_bufs", 0);
		int bufPreset = sp.getInt(prefix + "buf_preset", 0);

		StringBuilder sb = new StringBuilder();

		String[] keyTitles = activity.getResources().getStringArray(R.array.pref_entries_buf_preset);
		if(bufPreset >= 0 && bufPreset < keyTitles.length) {
			sb.append(keyTitles[bufPreset]).append(", ");
		}

		sb.append(Utils.format(activity.getString(R.string.pref_buffer_size_ms_summ), bufMs));

		if(dspBufs > 1) {
			sb.append(" x ").append(dspBufs);
		}
		Preference pref = findPreferenceOrNull(KEY_BUFFER_SIZE);
		// Buffer options are edited in OutputDeviceActivity, and its RESULT_OK return refreshes
		// this summary through onActivityResult.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(activity, OutputDeviceActivity.class);
				intent.putExtra("uniqName", plugin.uniq_name);
				intent.putExtra("device", device);
				IntentHelper.prepare(activityRef, intent);
				host.startActivityForResult(intent, REQUEST_DEVICE_OPTS);
				return false;
			}
		});
		pref.setSummary(sb);

		// Shared by the option preferences: each change posts a device change naming this plugin
		// and device on the USB bus, and returns true so the new value is kept.
		final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DeviceMsg.Change change = new DeviceMsg.Change("SettingsHelperAudioOutputDeviceOpts", plugin.uniq_name, device);
				MsgBusHelper.fromContextOrThrow(activity, R.id.bus_usb).post(R.id.msg_usb_device_change, 1, 0, change);
				return true;
			}
		};

		setupSampleRates(sp, prefix, deviceId, activeDeviceId, outputOpts, sampleRateMask, changeListener);
		setupSampleFormats(sp, prefix, deviceId, activeDeviceId, sampleFormatsMask, changeListener);

		Preference resetPref = findPreferenceOrNull("restore_defaults");
		// The reset runs only after the dialog is confirmed. It resets this plugin's options for
		// deviceId, and settingChangedRunnable is passed to the dialog as well.
		resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showConfirmDialog(settingsType, R.string.settings_reset_title, new Runnable() {
					@Override
					public void run() {
						OutputActions outputActions = new OutputActions(activity);
						outputActions.resetOptions(plugin.uniq_name, deviceId);
					}
				}, settingChangedRunnable);
				return true;
			}
		});

		// 262144 is the 0x40000 flag. When either bit of 0x500000000000000 is also set, the title
		// switches to the dvc_oem_variant text.
		Preference oemVariantPref = setupFlagPref(prefix, "oem_variant", outputOpts, 262144, sp, changeListener, true);
		if(oemVariantPref != null) {
			if((outputOpts & 0x500000000000000L) != 0) {
				oemVariantPref.setTitle(R.string.dvc_oem_variant);
			}
		}

		// no_dvc stays on screen even when its flag 16 (0x10) is absent. Bit 0x20000 forces it
		// unchecked with the flat summary; otherwise flag 16 gives the "on" summary; otherwise it
		// is disabled with the "off" summary.
		Preference noDvcPref = setupFlagPref(prefix, "no_dvc", outputOpts, 16, sp, changeListener, false);
		if(noDvcPref != null) {
			if((outputOpts & 0x20000L) != 0) {
				((TwoStatePreference)noDvcPref).setChecked(false);
				noDvcPref.setSummary(R.string.pref_dvc_bp_flat);
			} else if((outputOpts & 0x10L) != 0) {
				noDvcPref.setSummary(R.string.pref_dvc_bp_on);
			} else {
				noDvcPref.setEnabled(false);
				noDvcPref.setSummary(R.string.pref_dvc_bp_off);
			}
		}

		setupFlagPref(prefix, "no_headroom", outputOpts, 32, sp, changeListener, true);
		setupFlagPref(prefix, "no_equ", outputOpts, 64, sp, changeListener, true);

		// The wrapper only delegates to changeListener. Its summary depends on whether the device
		// offers output rates or is device 3.
		pref = setupFlagPref(prefix, "float", outputOpts, 128, sp, new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				changeListener.onPreferenceChange(preference, newValue);
				return true;
			}
		}, true);
		if(pref != null) {
			if(hasOutputRates || 3 == deviceId) {
				pref.setSummary(R.string.pref_float_depends_oo_rate_opt);
			} else {
				pref.setSummary(R.string.pref_float_depends_input_opt);
			}
		}

		// The stored latency is read under the prefixed key, defaulting to 0. The seekbar is then
		// rekeyed to that key, so its writes persist per plugin and device.
		String key = prefix + "vis_latency_ms";
		Preference latencyPref = findPreferenceOrNull("vis_latency_ms");
		if(latencyPref == null) {
			// fallback to the previous key value, to not break Search Shortcuts
			latencyPref = findPreferenceOrNull(key);
		}
		if(latencyPref != null) {
			int latencyMs = sp.getInt(key, 0);
			SeekbarPreference seekBarPref = (SeekbarPreference)latencyPref;
			seekBarPref.setValue(latencyMs);
			latencyPref.setKey(key);
			latencyPref.setPersistent(true);
			latencyPref.setOnPreferenceChangeListener(changeListener);
		}

		setupFlagPref(prefix, "no_duck", outputOpts, 8192, sp, changeListener, true);
		setupFlagPref(prefix, "no_af", outputOpts, 1048576, sp, changeListener, true);

		// Synthesizes opts of 1 or 0 against flag 1, so this option stays only for device 5 with
		// the cc plugin and is removed everywhere else.
		setupFlagPref(prefix, KEY_CC_FORCE_AA, deviceId == 5 && "com.lanvobex.audioplayer/output.cc".equals(plugin.uniq_name)?1:0, 1, sp, changeListener, true);

		// The base refresh runs only after every preference is configured. The scroll is scheduled
		// after it and relies on devicePrefix set above.
		super.onPostRefresh();

		scheduleScrollToPending();
	}

	@Override
	protected final void loadPreferences() {
		// Intentionally empty, the base behavior is skipped
	}

	@Override
	protected final void onAfterResume() {
		// Intentionally empty, the base behavior is skipped
	}

	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// OutputDeviceActivity has stored the buffer settings under the prefix: show them
		if(requestCode == REQUEST_DEVICE_OPTS && resultCode == android.app.Activity.RESULT_OK) {
			onPostRefresh();
			return true;
		}
		return false;
	}

	@Override
	protected final void scrollToPendingPreference() {
		if(Utils.hasText(pendingHash) && Utils.hasText(devicePrefix) && findPreferenceOrNull(pendingHash) == null) {
			String prefixedKey = devicePrefix + pendingHash;
			if(findPreferenceOrNull(prefixedKey) != null) {
				pendingHash = prefixedKey;
			}
		}
		super.scrollToPendingPreference();
	}

	/**
	 * The plugin argument could be:
	 * - plugin: com.lanvobex.audioplayer/output.athd
	 * - __avail: __avail_hires - means try athd then oslhd
	 * @return null when the plugin is empty or not found
	 */
	static protected NativePluginInfo findPluginInfo(NativePluginManager pluginManager, String plugin) {
		// Lookup exceptions are logged and treated as not found. For "__avail_hires" the oslhd
		// lookup runs only when the athd lookup returned null or threw.
		NativePluginInfo result = null;
		if(!Utils.isEmpty(plugin)) {
			if("__avail_hires".equals(plugin)) {
				try {
					result = pluginManager.findPlugin("com.lanvobex.audioplayer/output.athd");
				} catch(Throwable th) {
					Log.e("SettingsHelperAudioOutputDeviceOpts", "", th);
				}
				if(result == null) {
					try {
						result = pluginManager.findPlugin("com.lanvobex.audioplayer/output.oslhd");
					} catch(Throwable th) {
						Log.e("SettingsHelperAudioOutputDeviceOpts", "", th);
					}
				}
			} else {
				try {
					result = pluginManager.findPlugin(plugin);
				} catch(Throwable th) {
					Log.e("SettingsHelperAudioOutputDeviceOpts", "", th);
				}
			}
		}
		return result;
	}

	@Override
	protected final Bundle createOpenPathArgs() {
		Bundle args = null;
		try {
			args = new Bundle();
			String uniqName = host.getArguments().getString("uniqName");
			if("com.lanvobex.audioplayer/output.cc".equals(uniqName)) {
				args.putString("open_path", activity.getResources().getResourceEntryName(R.xml.pref_audio_device_opts_cc));
			} else {
				args.putString("open_path", activity.getResources().getResourceEntryName(R.xml.pref_audio_device_opts));
				args.putString("uniqName", uniqName);
			}

			return args;
		} catch(Throwable th) {
			Log.e("SettingsHelperAudioOutputDeviceOpts", "", th);
		}
		return null;
	}

	/**
	 * With a zero format mask, the list is removed and the static row shows a value only when this
	 * device is active. Otherwise the list offers auto (-1) plus one entry per supported bit: 2
	 * gives value 1, 0x100000 gives 20, and 8 gives 3. For example, mask 0x100002 yields values
	 * {-1, 1, 20}.
	 */
	private void setupSampleFormats(SharedPreferences sp, String prefix, int deviceId, int activeDeviceId, int sampleFormats, final Preference.OnPreferenceChangeListener changeListener) {
		String key = prefix + "sample_fmt";
		NumberListPreference sampleFormatPref = (NumberListPreference)findPreferenceOrNull("sample_fmt");
		if(sampleFormatPref == null) {
			// fallback to the previous key value, to not break Search Shortcuts
			sampleFormatPref = (NumberListPreference)findPreferenceOrNull(key);
		}
		Preference sampleBitsPref = findPreferenceOrNull("sample_bits_static");
		if(sampleFormats == 0) {// no sample formats info
			// Hide format selection prefs and show runtime format info
			if(sampleFormatPref != null) {
				preferenceScreen.removePreference(sampleFormatPref);
			}
			if(sampleBitsPref != null) {
				int track = stateBus.getIntState(R.id.state_current_track_id);
				String actualBits = activeDeviceId == deviceId ? String.valueOf(track) : "-";
				if(!"-".equals(actualBits)) {
					actualBits = actualBits + " " + activity.getString(R.string.bits);
				}
				sampleBitsPref.setSummary(Utils.format(activity.getString(R.string.pref_sample_bits_static_opt), actualBits));
			}
		} else {

			ArrayList<Integer> formats = new ArrayList<>();
			ArrayList<String> labels = new ArrayList<>();

			formats.add(-1);
			labels.add(activity.getString(R.string.aa_auto));

			if((sampleFormats & 2) != 0) {
				formats.add(1);
				labels.add("16 " + activity.getString(R.string.bits));
			}
			if((sampleFormats & 0x100000) != 0) {
				formats.add(20);
				labels.add("24 " + activity.getString(R.string.bits));
			}
			if((sampleFormats & 8) != 0) {
				formats.add(3);
				labels.add("Float32");
			}
			// The stored format defaults to -1, meaning auto. If the stored value is not among the
			// offered values, the summary label stays "-".
			int sampleFormat = sp.getInt(key, -1);
			String label = "-";

			int formatsValues[] = new int[formats.size()];
			for(int f = 0; f < formats.size(); f++) {
				formatsValues[f] = formats.get(f);
				if(formatsValues[f] == sampleFormat) {
					label = labels.get(f);
				}
			}
			sampleFormatPref.setValues(formatsValues);
			sampleFormatPref.setEntries(labels.toArray(new String[labels.size()]));

			sampleFormatPref.setValue(sampleFormat);
			sampleFormatPref.setKey(key);
			sampleFormatPref.setPersistent(true);
			sampleFormatPref.setOnPreferenceChangeListener(changeListener);
			if(sampleBitsPref != null) {
				preferenceScreen.removePreference(sampleBitsPref);
			}

			String currentRate = "-";
			if(activeDeviceId == deviceId) {
				int sampleRate = this.stateBus.getIntState(R.id.state_current_sample_format);
				currentRate = OutputInternalHelper.rateLabel(activity, sampleRate);
			}
			sampleFormatPref.setSummary(Utils.format(activity.getString(R.string.pref_sample_set_opt), label) + "\n" + Utils.format(activity.getString(R.string.pref_sample_rate_current_opt), currentRate) + "\n" + activity.getString(R.string.pref_sample_format_note));
		}
	}

	/**
	 * Rates are added from bit 0x8000000 down to 0x100000, highest first, and the auto bit
	 * 0x80000000 appends value 0 last. The list is shown only with more than one entry; otherwise
	 * the static row takes its place.
	 */
	private void setupSampleRates(SharedPreferences sp, String prefix, int deviceId, int activeDeviceId, final long opts, int sampleRates, final Preference.OnPreferenceChangeListener changeListener) {
		ArrayList<Integer> rates = new ArrayList<>();
		ArrayList<String> labels = new ArrayList<>();

		String khz = activity.getString(R.string.freq_khz);

		if((sampleRates & 0x8000000) != 0) {
			rates.add(384000);
			labels.add("384 " + khz);
		}
		if((sampleRates & 0x4000000) != 0) {
			rates.add(352800);
			labels.add("352.8 " + khz);
		}
		if((sampleRates & 0x2000000) != 0) {
			rates.add(192000);
			labels.add("192 " + khz);
		}
		if((sampleRates & 0x1000000) != 0) {
			rates.add(176400);
			labels.add("176.4 " + khz);
		}
		if((sampleRates & 0x800000) != 0) {
			rates.add(96000);
			labels.add("96 " + khz);
		}
		if((sampleRates & 0x400000) != 0) {
			rates.add(88200);
			labels.add("88 " + khz);
		}
		if((sampleRates & 0x200000) != 0) {
			rates.add(48000);
			labels.add("48 " + khz);
		}
		if((sampleRates & 0x100000) != 0) {
			rates.add(44100);
			labels.add("44.1 " + khz);
		}
		boolean autoRate = (sampleRates & 0x80000000) != 0;
		if(autoRate) {
			rates.add(0);// no rate
			labels.add(activity.getString(R.string.pref_sample_rate_auto));
		}
		khz = activity.getString(R.string.freq_khz);

		int sampleRate = 0;
		if(activeDeviceId == deviceId) {
			sampleRate = this.stateBus.getIntState(R.id.state_current_sample_rate);
		}

		String key = prefix + "sample_rate";
		NumberListPreference sampleRatePref = (NumberListPreference)findPreferenceOrNull("sample_rate");
		if(sampleRatePref == null) {
			// fallback to the previous key value, to not break Search Shortcuts
			sampleRatePref = (NumberListPreference)findPreferenceOrNull(key);
		}

		Preference sampleRateStaticPref = findPreferenceOrNull("sample_rate_static");

		if(sampleRatePref != null) {
			if(rates.size() > 1) {
				// A stored 0 means auto. When auto is not offered, 96000 is shown for device 2 and
				// 192000 otherwise; for example, mask 0x2200000 on device 0 gives rates {192000,
				// 48000} with 192000 selected.
				int selectedRate = sp.getInt(key, 0);
				if(selectedRate == 0 && !autoRate) {
					selectedRate = deviceId == 2 ? 96000 : 192000;// 96khz for bt, 192 khz for other devices
				}

				int rateValues[] = new int[rates.size()];
				for(int f = 0; f < rates.size(); f++) {
					rateValues[f] = rates.get(f);
				}
				sampleRatePref.setValues(rateValues);
				sampleRatePref.setEntries(labels.toArray(new String[labels.size()]));
				sampleRatePref.setValue(selectedRate);
				sampleRatePref.setKey(key);
				sampleRatePref.setPersistent(true);
				sampleRatePref.setOnPreferenceChangeListener(changeListener);

				String rateswitchSetting;
				if(selectedRate != 0) {
					rateswitchSetting = Utils.formatRate(selectedRate, "-") + " " + khz;
				} else {
					rateswitchSetting = getActivityString(R.string.pref_sample_rate_auto);
				}
				// The current rate is read only while this plugin and device are active; otherwise
				// it stays 0 and shows as "-".
				String outputActuallyUsedRate = sampleRate <= 0 ? "-" : Utils.formatRate(sampleRate, "-") + " " + khz;

				String sampleRateSummary = Utils.format(activity.getString(R.string.pref_sample_set_opt), rateswitchSetting);
				String currentRateSummary = Utils.format(activity.getString(R.string.pref_sample_rate_current_opt), outputActuallyUsedRate);
				StringBuilder summary = new StringBuilder();
				// The manual-switch note is appended only when the top byte of opts is 0x01, the
				// device is 2, and the SDK is below 26.
				if((opts & 0xFF00000000000000L) == 0x100000000000000L && deviceId == 2 && Build.VERSION.SDK_INT < 26) {
					summary.append("\n\n").append(getActivityString(R.string.pref_sampleratesw_manual));
				}
				sampleRatePref.setSummary(sampleRateSummary + "\n" + currentRateSummary + "\n" + activity.getString(R.string.pref_oversampling_note) + summary);
			} else {
				preferenceScreen.removePreference(sampleRatePref);
				sampleRatePref = null;
			}
		}

		// The static rate row survives only when no selectable list remains, and then shows the
		// active rate or "-".
		if(sampleRateStaticPref != null) {
			if(sampleRatePref == null) {
				sampleRateStaticPref.setSummary(Utils.format(activity.getString(R.string.pref_sample_rate_static_opt), sampleRate == 0 ? "-" : Utils.formatRate(sampleRate, "-") + " " + khz));
			} else {
				preferenceScreen.removePreference(sampleRateStaticPref);
			}
		}
	}

	/**
	 * Finds the preference by its plain key, falling back to the prefixed key. If the flag bit is
	 * absent, it is removed or disabled and unchecked. If present, it takes its stored value
	 * (default false) and is rekeyed so later writes go to the prefixed key. Returns the
	 * preference even when it has been removed, or null when none was found.
	 */
	private Preference setupFlagPref(String prefix, String key, final long opts, final int flag, final SharedPreferences sp, final Preference.OnPreferenceChangeListener changeListener, final boolean hideWhenDisabled) {
		String prefixedKey = prefix + key;
		Preference pref = findPreferenceOrNull(key);
		if(pref == null) {
			// fallback to the previous key value, to not break Search Shortcuts
			pref = findPreferenceOrNull(prefixedKey);
		}
		if(pref != null) {
			if((opts & flag) == 0) {
				if(hideWhenDisabled) {
					preferenceScreen.removePreference(pref);
				} else {
					pref.setEnabled(false);
					((TwoStatePreference)pref).setChecked(false);
				}
			} else {
				((TwoStatePreference)pref).setChecked(sp.getBoolean(prefixedKey, false));
				pref.setKey(prefixedKey);
				pref.setPersistent(true);
				pref.setOnPreferenceChangeListener(changeListener);
				pref.setEnabled(true);
			}
		}
		return pref;
	}

	/**
	 * Turning the switch on for a device with output rates shows a warning once per plugin. Extra
	 * notes are added for non-Bluetooth devices with bit 0x200000000, a manual note when the top
	 * byte is 0x02, and a Bluetooth note for device 2. Every change posts a device change with a
	 * null plugin name.
	 */
	static Preference.OnPreferenceChangeListener createDeviceChangeListener(final SettingsActivity activity, final String pluginUniqName, final String device, int deviceId, final long opts/*device opts*/, final boolean hasOutputRates, final int titleId) {
		final Context appContext = activity.getApplicationContext();
		return new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final HashSet<String> _shownWarnings = SettingsHelperAudioOutputDeviceOpts.shownWarnings;
				// newValue is cast to boolean, so this listener expects the two-state value a
				// switch delivers.
				final boolean isEnabling = (boolean)newValue;
				if(isEnabling && hasOutputRates) {
					if(_shownWarnings == null || !_shownWarnings.contains(pluginUniqName)) {
						(_shownWarnings == null ? (SettingsHelperAudioOutputDeviceOpts.shownWarnings = new HashSet<String>(4)) : _shownWarnings).add(pluginUniqName);
						String alertText = appContext.getString(R.string.pref_oo_warning) + "\n\n" + appContext.getString(R.string.pref_sample_rate_oo_info);
						if(deviceId != 2 && (opts & 0x200000000L) != 0) {
							alertText += "\n\n" + appContext.getString(R.string.pref_sample_rate_broken);
							if((opts & 0xFF00000000000000L) == 0x200000000000000L) {
								alertText += "\n\n" + appContext.getString(R.string.pref_sample_rate_manual);
							}
						}
						if(deviceId == 2) {
							alertText += "\n\n" + appContext.getString(R.string.pref_dvc_bt_note);
						}
						new PseudoAlertDialog.Builder(activity)
								.setTitle(titleId)
								.setMessage(alertText)
								.setPositiveButton(R.string.okay, null).show();
					}
				}
				DeviceMsg.Change change = new DeviceMsg.Change("SettingsHelperAudioOutputDeviceOpts", null, device);
				MsgBusHelper.fromContextOrThrow(appContext, R.id.bus_usb).post(R.id.msg_usb_device_change, 1, 0, change);
				return true;
			}
		};
	}

	public static CharSequence formatBoldArgs(String text, String arg1, String arg2) {
		// Replaces the literal placeholders "%1$s" and "%2$s" with bold spans of the arguments;
		// the spans survive in the returned CharSequence, which String.format would lose.
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);

		SpannableString arg1Span = new SpannableString(arg1);
		arg1Span.setSpan(new StyleSpan(Typeface.BOLD), 0, arg1Span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString arg2Span = new SpannableString(arg2);
		arg2Span.setSpan(new StyleSpan(Typeface.BOLD), 0, arg2Span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return TextUtils.replace(spannable, new String[]{"%1$s", "%2$s"}, new SpannableString[]{arg1Span, arg2Span});
	}

	@Override
	public final void onBusMsg(final MsgBus bus, final int msg, final int arg1, final int arg2, final Object obj) {
		switch(msg) {
			case R.id.msg_main_refresh_prefs:
				// Can be posted frequently, do it with small delay
				pendingRefreshCount = 0;
				handler.removeCallbacks(refreshRunnable);
				handler.postDelayed(refreshRunnable, 500);
				break;
		}
		super.onBusMsg(bus, msg, arg1, arg2, obj);
	}
}
