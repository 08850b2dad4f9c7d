/*
 * Builds the settings screen for a single audio output plugin, chosen by the host's "uniqName"
 * argument. bindOutputInfo runs after every refresh, and again when the DSP service connects or
 * the active output changes. It fills the title, an info summary and one switch per device the
 * plugin supports. If the plugin or its output service is not found, it empties the screen,
 * finishes the activity and posts the outputs list on the message bus instead. The
 * restore-defaults listener and runnable delete the plugin's output after a confirm dialog.
 * SearchIndexer indexes this screen's preferences once for each eligible output plugin.
 */
package com.lanvobex.audioplayer.preference;

import common.GrowableArray;
import shared.OutputActions;
import shared.OutputNames;
import shared.PluginRecord;
import common.SearchIndexerBase;
import common.SettingsArgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.OutputInternalHelper;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

import java.util.ArrayList;

public final class SettingsHelperAudioOutput extends SettingsHelperBase {
	@Override
	public final void onBeforeRefresh() {
	}
	
	@Override
	protected final void onAfterResume() {
	}

	@Override
	protected final void loadPreferences() {
	}
	
	@Override
	public final void onPostRefresh() {
		// Preferences are bound first, so the base post-refresh and the pending scroll both work
		// on a screen whose rows are already set or removed.
		bindOutputInfo();
		super.onPostRefresh();
		scheduleScrollToPending();
	}
	
	private void bindOutputInfo() {
		NativePluginManager pm = Utils.nonNull((NativePluginManager)activity.getApplication().getSystemService("__NativePluginManager"));
		final String uniqName = host.getArguments().getString("uniqName");
		final NativePluginInfo pluginInfo = SettingsHelperAudioOutputDeviceOpts.findPluginInfo(pm, uniqName);
		// A null or empty uniqName, or no matching plugin, drops every preference and redirects to
		// the outputs list; the redirect URI carries no_backstack=1 as a query argument.
		if(pluginInfo == null || uniqName == null || uniqName.length() == 0) {
			Log.e("SettingsHelperAudioOutput", "got plugin="+ pluginInfo +" uniqName="+ uniqName, new Exception());

			preferenceScreen.removeAll();
			activityRef.finish();

			// Fall back to the outputs list
			Bundle args = SettingsArgs.fromUri(Uri.parse("settings/audio_outputs?no_backstack=1"));
			MsgBusHelper.fromContextOrThrow(activity, R.id.msg_bus).post(R.id.show_host_settings, 0, 0, args);

			return;
		}
		// A plugin found without an output service takes the same redirect path.
		final InternalPluginService service = pm.getOutputService(pluginInfo.uniq_name);
		if(service == null) {
			Log.e("SettingsHelperAudioOutput", "no outputService for plugin="+ pluginInfo, new Exception());

			preferenceScreen.removeAll();
			activityRef.finish();

			Bundle args = SettingsArgs.fromUri(Uri.parse("settings/audio_outputs?no_backstack=1"));
			MsgBusHelper.fromContextOrThrow(activity, R.id.msg_bus).post(R.id.show_host_settings, 0, 0, args);

			return;
		}
		
		PluginRecord pr = pm.getPluginRecord(pluginInfo.id);
		pr = Utils.nonNull(pr);
		final int titleResId = pr.titleResId;
		final int summaryResId = pr.summaryResId;

		preferenceScreen.setTitle(titleResId);

		setActionBarTitle(titleResId);

		SharedPreferences sp = preferenceScreen.getSharedPreferences();
		String summary;
		String activeDeviceName;
		// The device name and summary are filled only when this plugin is the active muxer output.
		// For example, pretty name "USB" and title "DAC" give "USB / DAC"; an empty pretty name
		// leaves the summary empty and the title is not added.
		int activeOutputId = stateBus.getIntState(R.id.state_current_output_muxer_index);

		if(pluginInfo.id == activeOutputId) {
			activeDeviceName = stateBus.getStringState(R.id.state_current_output_device);
			String deviceNamePrettyName = stateBus.getStringState(R.id.state_current_output_device_pretty_name);

			summary = deviceNamePrettyName;
			if(Utils.hasText(summary)) {
				String title = stateBus.getStringState(R.id.state_current_output_title);
				if(Utils.hasText(title)) {
					summary += " / "+title;
				}
			}
		} else {
			summary = null;
			activeDeviceName = null;
		}

		// A result of -1 is treated as no supported devices, so every device switch below is
		// removed.
		int supportedDevices = OutputInternalHelper.getSupportedDevices(pluginInfo.id);
		if(supportedDevices == -1) {
			supportedDevices = 0;
		}
		
		Preference sum = preferenceScreen.findPreference("output_info");
		if(sum != null) {
			// The text is the plugin record's summary string. When the service is a
			// SummaryProvider that returns non-null text, a blank line and a formatted CPU usage
			// line are added. If the result is empty, the output_info row is removed.
			String cpuTxt = activity.getString(summaryResId);
			String nativeDescription = null;
			if(service instanceof InternalPluginService.SummaryProvider) {
				nativeDescription = ((InternalPluginService.SummaryProvider)service).getSummary(activity);
			}
			if(nativeDescription != null) {
				cpuTxt += "\n\n"+ Utils.format(activity.getString(R.string.cpu_usage_app), nativeDescription);
			}
			if(Utils.hasText(cpuTxt)) {
				sum.setSummary(cpuTxt);
			} else {
				preferenceScreen.removePreference(sum);
			}
		}
		
		PreferenceCategory devices = (PreferenceCategory)preferenceScreen.findPreference("output_devices");
		// The loop walks backwards so that removing a switch does not shift the indexes still to
		// be visited.
		for(int i = devices.getPreferenceCount(); --i >= 0; ) {
			Preference pref = devices.getPreference(i);
			if(pref instanceof SwitchConfigPreference) {
				SwitchConfigPreference s = (SwitchConfigPreference)pref;
				final String key = pref.getKey();
				// Every switch in this category must have a key of the form "output_<device>"; any
				// other key throws.
				if(key.startsWith("output_") == false) {
					throw new RuntimeException();
				}
				final String deviceName = key.substring("output_".length());
				final int deviceId = OutputNames.indexOf(deviceName);
				s.setBooleanStringValue(pluginInfo.uniq_name);

				// Devices not supported by this plugin are removed
				if((supportedDevices & (1 << deviceId)) == 0) {
					devices.removePreference(s);
					continue;
				}

				s.setEnabled(true);
				s.setTarget("audio_output_device_opts");
				Bundle args = s.getExtras();
				args.putString("uniqName", pluginInfo.uniq_name);
				args.putString("device", deviceName);

				if(deviceName.equals(activeDeviceName)) {
					// With a summary the text reads "Active\n<summary>\n(<outBuf> frames <inBuf>
					// ms)". Without one it reads "Active (<outBuf> frames <inBuf> ms)".
					StringBuilder sb = new StringBuilder();
					sb.append(activity.getString(R.string.active));
					boolean show_title = true;
					if(Utils.isEmpty(summary) == false) {
						sb.append('\n');
						sb.append(summary);
						sb.append('\n');
						show_title = false;
					}
					int inBuf = stateBus.getIntState(R.id.state_current_output_in_buf_ms);
					int outBuf = stateBus.getIntState(R.id.state_current_output_out_buf_frames);

					if(show_title) {
						sb.append(' ');
					}
					sb.append("(");
					sb.append(outBuf).append(' ').append(activity.getString(R.string.frames)).append(' ');
					sb.append(Utils.orDefault(inBuf, "-")).append(' ').append(activity.getString(R.string.ms)).append(')');

					pref.setSummary(sb);
				} else {
					pref.setSummary(null);
				}
				// The options persisted for this plugin and device are handed to the change
				// listener built by the device options helper.
				long persistedOpts = OutputInternalHelper.getOpts(pluginInfo.id, deviceId, null);
				s.setOnPreferenceChangeListener(SettingsHelperAudioOutputDeviceOpts.createDeviceChangeListener(activity, pluginInfo.uniq_name, deviceName, deviceId, persistedOpts, false, titleResId));
				// The switch is checked only when the stored value under its key equals this
				// plugin's uniq name. When nothing is stored, the device's default uniq name is
				// used instead.
				String checkedPluginUniqName = sp.getString(key, null);
				if(Utils.isEmpty(checkedPluginUniqName)) {
					checkedPluginUniqName = OutputActions.defaultUniqName(deviceId);
				}
				if(pluginInfo.uniq_name.equals(checkedPluginUniqName)) {
					s.setChecked(true);
				} else {
					s.setChecked(false);
				}
				s.setPersistent(true);
			}
		}
		
		// restore_defaults must exist, or findPreferenceOrThrow throws. Each bind sets a new
		// listener tied to the current plugin info.
		findPreferenceOrThrow("restore_defaults").setOnPreferenceClickListener(new RestoreDefaultsClickListener(this, pluginInfo));
	}
	
	@Override
	public final void onBusMsg(MsgBus bus, int msg, int param1, int param2, Object obj) {
		// Both messages rebind the whole screen, and every message is still passed on to the base
		// handler.
		switch(msg) {
			case R.id.dsp_service_connected:
			case R.id.active_output_info_changed:
				bindOutputInfo();
				break;
		}
		super.onBusMsg(bus, msg, param1, param2, obj);
	}

	protected SettingsHelperAudioOutput(SettingsActivity activity, SettingsHost host, int settingsType) {
		super(activity, host, settingsType, settingsType);
	}

	/**
	 * Holds the helper and the plugin the screen was bound to, so the confirmed action deletes
	 * that plugin's output.
	 */
	static final class RestoreDefaultsClickListener implements Preference.OnPreferenceClickListener {
		final SettingsHelperAudioOutput outer;
		final NativePluginInfo info;

		RestoreDefaultsClickListener(SettingsHelperAudioOutput settingsHelperAudioOutput, NativePluginInfo nativePluginInfo) {
			outer = settingsHelperAudioOutput;
			info = nativePluginInfo;
		}

		@Override
		public final boolean onPreferenceClick(Preference preference) {
			// The dialog gets the options XML, the help text, the delete runnable and the helper's
			// settingChangedRunnable; returning true marks the click as handled.
			outer.showConfirmDialog(R.xml.preference_audio_output_opts, R.string.reset_output_help, new DeleteOutputRunnable(this), outer.settingChangedRunnable);
			return true;
		}
	}

	static final class DeleteOutputRunnable implements Runnable {
		private RestoreDefaultsClickListener parent;

		DeleteOutputRunnable(RestoreDefaultsClickListener listener) {
			parent = listener;
		}

		@Override
		public final void run() {
			// Builds OutputActions on the helper's activity and deletes the output stored under
			// the listener's plugin uniq name.
			new OutputActions(parent.outer.activity).deleteOutput(parent.info.uniq_name);
		}
	}

	/**
	 * One indexed plugin: its search URI "audio_output?uniqName=<uniq_name>", its title, uniq name
	 * and supported-devices bitmask; toString prints the mask in hex.
	 */
	static class OutputEntry {
		public String uri;
		public String title;
		public String uniqName;
		public int supportedDevices;
		
		@Override
		public String toString() {
			return getClass().getSimpleName()+" uri="+uri +" uniqName="+ uniqName +" supportedDevices=0x"+ Integer.toHexString(supportedDevices);
		}
	}
	
	public static class SearchIndexer extends SearchIndexerBase {
		private final GrowableArray<OutputEntry> entries = new GrowableArray<OutputEntry>(OutputEntry.class);
		
		/**
		 * Collects the output plugins, skipping hidden and built-in records, the cc plugin,
		 * records with no plugin info and plugins whose supported devices are -1. One
		 * StringBuilder is reused: it is cut back to the prefix length oldLen before each uniq
		 * name is appended.
		 */
		public SearchIndexer(Context context) {
			super(context);
			
			NativePluginManager pm = Utils.nonNull((NativePluginManager)this.context.getApplicationContext().getSystemService("__NativePluginManager"));
			
			ArrayList<PluginRecord> pl = new ArrayList<PluginRecord>();
			pm.collectPlugins(pl, new int[]{NativePluginManager.TYPE_OUTPUT});
			
			StringBuilder sb = new StringBuilder();
			sb.append("audio_output?uniqName=");
			final int oldLen = sb.length();
			
			for(int i = 0; i < pl.size(); i++) {
				final PluginRecord pr = pl.get(i);
				if(pr.hidden || pr.builtIn || "com.lanvobex.audioplayer/output.cc".equals(pr.uniqName)) {
					continue;
				}
				final NativePluginInfo pi = pm.findPlugin(pr.uniqName);
				if(pi != null) {
					int supportedDevices = OutputInternalHelper.getSupportedDevices(pi.id);
					if(supportedDevices != -1) {
						sb.setLength(oldLen);
						sb.append(pi.uniq_name);
		
						String uri = sb.toString();
						OutputEntry entry = new OutputEntry();
						entry.uri = uri;
						entry.title = pr.getTitle(this.context);
						entry.uniqName = pr.uniqName;
						entry.supportedDevices = supportedDevices;
						entries.add(entry);
					}
				}
			}
		}
		
		/**
		 * The entries parameter shadows the field, hence this.entries. A device key is indexed
		 * once per entry whose mask has that device's bit, with null entries; for example, mask
		 * 0b10 indexes device id 1 but not id 0. Any other key is indexed once for every entry,
		 * using the given entries.
		 */
		@Override
		public final void indexTag(String fragmentName, String headerTitle, AttributeSet attributeSet, String title, String key, String summary, String entries, int currentXmlRes) {
			// Output device prefs are indexed only for the plugins supporting that device
			if(key.startsWith("output_")) {
				String device = key.substring("output_".length());
				int outputId = OutputNames.indexOf(device);
				
				for(int e = 0; e < this.entries.size; e++) {
					final OutputEntry entry = this.entries.items[e];
					if((entry.supportedDevices & (1 << outputId)) != 0) {
						super.indexTag(Utils.nonNull(entry.uri), headerTitle, attributeSet, Utils.nonNull(entry.title), key, summary, null, currentXmlRes);
					}
				}
			} else {
				for(int i = 0; i < this.entries.size; i++) {
					final OutputEntry entry = this.entries.items[i];
					super.indexTag(Utils.nonNull(entry.uri), headerTitle, attributeSet, Utils.nonNull(entry.title), key, summary, entries, currentXmlRes);
				}
			}
		}
	}
}
