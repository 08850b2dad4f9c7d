/*
 * Builds the audio outputs list screen. bindPluginList first maps each of the six device slots to
 * the plugin assigned under "output_<device>", or to the slot's default plugin. It then adds or
 * updates one row per output plugin, marking the active plugin and listing its assigned device
 * titles in bold. Binding runs after every refresh and when the DSP service connects. Restore
 * defaults resets all outputs after a confirm dialog. SearchIndexer inserts one entry per visible,
 * non-built-in output plugin before indexing the XML.
 */
package com.lanvobex.audioplayer.preference;

import shared.OutputActions;
import shared.OutputDeviceOptsFragment;
import shared.OutputNames;
import shared.OutputRecordQuery;
import shared.PluginRecord;
import common.SearchIndexerBase;
import common.SpannableText;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.OutputInternalHelper;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BasePowerWidgetApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public final class SettingsHelperAudioOutputs extends SettingsHelperBase {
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
		bindPluginList();
		super.onPostRefresh();
		scheduleScrollToPending();
	}
	
	private void bindPluginList() {
		ArrayList<PluginRecord> pl = OutputRecordQuery.query(activity, new int[]{NativePluginManager.TYPE_OUTPUT, 3});
		NativePluginManager pm = (NativePluginManager)activity.getApplication().getSystemService("__NativePluginManager");
		SharedPreferences sp = preferenceScreen.getSharedPreferences();
		
		String pkg = ((BasePowerWidgetApplication)activity.getApplicationContext()).getResPackage();
		
		// Plugin uniq name => titles of the devices assigned to it
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		// Device ids run from 0 to 5. A slot with no stored value counts under its default plugin.
		// Each title comes from the "device_<name>" string in the resource package, or is the raw
		// device name when that string is missing.
		for(int i = 0; i < 6; i++) {
			final String deviceName = OutputNames.keyFor(i);
			String uniqName = sp.getString("output_" + deviceName, null);
			if(Utils.isEmpty(uniqName)) {
				uniqName = OutputActions.defaultUniqName(i);
			}
			
			ArrayList<String> devices = map.get(uniqName);
			if(devices == null) {
				devices = new ArrayList<String>();
				map.put(uniqName, devices);
			}
			
			int deviceResId = activity.getResources().getIdentifier("device_" + deviceName, "string", pkg);
			devices.add(deviceResId != 0 ? activity.getString(deviceResId) : deviceName);
		}

		int activeOutputId = stateBus.getIntState(R.id.state_current_output_muxer_index);
		NativePluginInfo activePluginInfo = null;
		// A negative id means no active output, so no row gets the current-output widget.
		if(activeOutputId >= 0) {
			activePluginInfo = pm.getPluginInfoById(activeOutputId);
		}
		
		final String fragmentName = OutputDeviceOptsFragment.class.getCanonicalName();

		PreferenceGroup category = (PreferenceGroup)preferenceScreen.findPreference("output_plugins_list");
		for(int i = 0; i < pl.size(); i++) {
			final PluginRecord pr = pl.get(i);
			final String key = "pa_output_" + pr.uniqName;
			// Rows are created only once per key, so the title, fragment and extras are set only
			// on creation; the widget and summary are refreshed on every bind.
			Preference prefs = preferenceScreen.findPreference(key);
			if(prefs == null) {
				prefs = new Preference(activity);
				category.addPreference(prefs);
				prefs.setTitle(pr.getTitle(activity));
				prefs.setPersistent(false);
				prefs.setKey(key);

				// The cc plugin opens the device options directly for "chromecast". Other records
				// whose flags equal TYPE_OUTPUT open the per-plugin audio_output screen, and the
				// rest get no fragment.
				if("com.lanvobex.audioplayer/output.cc".equals(pr.uniqName)) {
					prefs.setFragment(fragmentName);
					Bundle args = prefs.getExtras();
					args.putString("target", "audio_output_device_opts");
					args.putString("uniqName", pr.uniqName);
					args.putString("device", "chromecast");
				} else if(pr.flags == NativePluginManager.TYPE_OUTPUT) {
					prefs.setFragment(fragmentName);
					Bundle args = prefs.getExtras();
					args.putString("target", "audio_output");
					args.putString("uniqName", pr.uniqName);
				}
			}
			// Disabled rows keep whatever widget and summary they already had.
			if(prefs.isEnabled()) {
				if(activePluginInfo != null && activePluginInfo.uniq_name.equals(pr.uniqName)) {
					prefs.setWidgetLayoutResource(R.layout.player_current_notification);
				} else {
					prefs.setWidgetLayoutResource(0);
				}
				
				boolean spannable_summary = false;
				SpannableText sb = new SpannableText();
				
				String summary = pr.getSummary(activity);
				if(Utils.isEmpty(summary) == false) {
					sb.append(summary);
					spannable_summary = true;
				}
				ArrayList<String> devices = map.get(pr.uniqName);
				if(devices != null && devices.size() > 0) {
					if(spannable_summary) {
						sb.append("\n");
					}
					// Each title is bolded and followed by two spaces; for example, ["A", "B"]
					// builds "A  B  ", which is trimmed to "A  B" below.
					for(String d : devices) {
						int start = sb.length();
						sb.append(d);
						sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						sb.append("  ");
					}
					// Drop the trailing separator
					sb.delete(sb.length() - 2, sb.length());
				}
				if(sb.length() > 0) {
					prefs.setSummary(sb);
				} else {
					prefs.setSummary(null);
				}
			}
		}
		
		// The unassigned text names the default plugin of device slot 0.
		NativePluginInfo unassignedPluginInfo = pm.findPlugin(OutputActions.defaultUniqName(0));
		Preference prefs = findPreferenceOrThrow("output_unassigned_text");
		prefs.setSummary(Utils.format(activity.getString(R.string.use_default_output_devices), unassignedPluginInfo.name));
		
		findPreferenceOrThrow("restore_defaults").setOnPreferenceClickListener(new ResetOutputsClickListener(this));
	}

	@Override
	public final void onBusMsg(MsgBus bus, int msg, int param1, int param2, Object obj) {
		// Only a service connection triggers a rebind, and every message still reaches the base
		// handler.
		switch(msg) {
			case R.id.dsp_service_connected:
				bindPluginList();
				break;
		}
		super.onBusMsg(bus, msg, param1, param2, obj);
	}

	protected SettingsHelperAudioOutputs(SettingsActivity activity, SettingsHost host, int settingsType) {
		super(activity, host, settingsType, settingsType);
	}

	/**
	 * Opens a confirm dialog with the outputs XML and help text, passing the reset runnable and
	 * the helper's settingChangedRunnable.
	 */
	static final class ResetOutputsClickListener implements Preference.OnPreferenceClickListener {
		final SettingsHelperAudioOutputs outer;

		ResetOutputsClickListener(SettingsHelperAudioOutputs helper) {
			outer = helper;
		}

		@Override
		public final boolean onPreferenceClick(Preference preference) {
			outer.showConfirmDialog(R.xml.preference_audio_outputs, R.string.reset_outputs_help, new ResetOutputsRunnable(this), outer.settingChangedRunnable);
			return true;
		}
	}

	static final class ResetOutputsRunnable implements Runnable {
		private ResetOutputsClickListener parent;

		ResetOutputsRunnable(ResetOutputsClickListener listener) {
			parent = listener;
		}

		@Override
		public final void run() {
			// Resets all output assignments through OutputActions built on the helper's activity.
			new OutputActions(parent.outer.activity).resetOutputs();
		}
	}
	
	public static class SearchIndexer extends SearchIndexerBase {
		public SearchIndexer(Context context) {
			super(context);
		}
		
		/**
		 * Plugin entries are inserted before the XML is indexed. They skip hidden and built-in
		 * records and plugins whose supported devices are -1; the cc plugin is not excluded here.
		 */
		@Override
		public void indexXml(XmlResourceParser parser, String fragmentName, String headerTitle, AttributeSet attributeSet, String currentHost) throws XmlPullParserException, IOException {
			NativePluginManager pm = Utils.nonNull((NativePluginManager)context.getApplicationContext().getSystemService("__NativePluginManager"));
			
			ArrayList<PluginRecord> pl = new ArrayList<PluginRecord>();
			pm.collectPlugins(pl, new int[]{NativePluginManager.TYPE_OUTPUT});
			
			for(int i = 0; i < pl.size(); i++) {
				final PluginRecord pr = pl.get(i);
				if(pr.hidden || pr.builtIn) {
					continue;
				}
				final NativePluginInfo pi = pm.findPlugin(pr.uniqName);
				if(pi != null) {
					int so = OutputInternalHelper.getSupportedDevices(pi.id);
					if(so != -1) {
						String key = "pa_output_" + pr.uniqName;
						insertIndexEntry("audio_outputs", currentHost, key, pr.getTitle(context), pr.getSummary(context), 0);
					}
				}
			}
			
			super.indexXml(parser, fragmentName, headerTitle, attributeSet, currentHost);
		}
	}
}
