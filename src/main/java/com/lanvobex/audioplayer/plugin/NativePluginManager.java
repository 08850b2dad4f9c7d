/*
 * Builds one PluginRecord, one NativePluginInfo and one InternalPluginService per app-provided
 * output from three parallel tables, all at the same index. Lookups then work by index: the id is
 * the index plus one, and a unique name is found by a linear scan of the infos.
 */
package com.lanvobex.audioplayer.plugin;

import android.content.Context;

import shared.PluginRecord;

import com.lanvobex.equalizer.R;

import java.util.ArrayList;

/**
 * The plugin registry, served by the Application as "__NativePluginManager". It lists the app's own
 * output plugins; their ids are 1.., what each supports is in OutputInternalHelper.
 */
public class NativePluginManager {
	/** Type flags of an output plugin */
	public static final int TYPE_OUTPUT = 0x80000003;

	/**
	 * UNIQ_NAMES, TITLES and SUMMARIES must keep the same length and order, since entry i of each
	 * describes the same plugin.
	 */
	private static final String[] UNIQ_NAMES = {"com.lanvobex.audioplayer/output.athd", "com.lanvobex.audioplayer/output.oslhd", "com.lanvobex.audioplayer/output.cc"};
	private static final int[] TITLES = {R.string.pa_output_athd, R.string.pa_output_oslhd, R.string.pa_output_cc};
	private static final int[] SUMMARIES = {R.string.pa_output_athd_summ, R.string.pa_output_oslhd_summ, R.string.pa_output_cc_summ};

	private final PluginRecord[] records = new PluginRecord[UNIQ_NAMES.length];
	private final NativePluginInfo[] infos = new NativePluginInfo[UNIQ_NAMES.length];
	private final InternalPluginService[] services = new InternalPluginService[UNIQ_NAMES.length];

	public NativePluginManager(Context context) {
		for(int i = 0; i < UNIQ_NAMES.length; i++) {
			PluginRecord pr = records[i] = new PluginRecord();
			pr.uniqName = UNIQ_NAMES[i];
			pr.titleResId = TITLES[i];
			pr.summaryResId = SUMMARIES[i];
			pr.flags = TYPE_OUTPUT;
			// The title is read once here with the given context and kept as a final string in the
			// info.
			infos[i] = new NativePluginInfo(i + 1, UNIQ_NAMES[i], context.getString(TITLES[i]));
			services[i] = new InternalPluginService();
		}
	}

	/** Adds the records whose type flags are one of types. */
	public void collectPlugins(ArrayList<PluginRecord> list, int[] types) {
		for(PluginRecord pr : records) {
			for(int type : types) {
				// Flags are compared whole, not as bits: a requested type must equal TYPE_OUTPUT
				// exactly for these records to be added. The break keeps a record from being added
				// twice when types repeats a value.
				if(pr.flags == type) {
					list.add(pr);
					break;
				}
			}
		}
	}

	/** @return the plugin, or null for an unknown name */
	public NativePluginInfo findPlugin(String uniqName) {
		for(NativePluginInfo info : infos) {
			if(info.uniq_name.equals(uniqName)) {
				return info;
			}
		}
		return null;
	}

	/** @return the plugin, or null for an unknown id */
	public NativePluginInfo getPluginInfoById(int id) {
		// With three plugins, ids 1 to 3 map to indexes 0 to 2; 0, negative ids and 4 give null.
		return id > 0 && id <= infos.length ? infos[id - 1] : null;
	}

	public PluginRecord getPluginRecord(int id) {
		return id > 0 && id <= records.length ? records[id - 1] : null;
	}

	/** @return the output service of the plugin, or null when it has none */
	public InternalPluginService getOutputService(String uniqName) {
		NativePluginInfo info = findPlugin(uniqName);
		return info != null ? services[info.id - 1] : null;
	}
}
