/*
 * Lets the user pick one plugin, limited to the types named in a comma-separated XML attribute,
 * and stores the chosen plugin's key as the persisted string. The types are parsed at
 * construction. The plugin list is loaded lazily, on the first getSummary or dialog build, and
 * then cached in plugins. The summary shows the matching plugin's label, and onPluginSelected
 * persists a choice once the change listener accepts it.
 */
package com.lanvobex.audioplayer.preference;

import internal.ArrayConstants;
import internal.AppUtils;
import internal.PluginDialogListener;
import internal.PluginInfo;
import internal.PluginListAdapter;
import internal.Styleable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.equalizer.R;

import java.util.ArrayList;

public class SelectPluginPreference extends DialogPreference {
	public static final boolean LOG = false;
	public static final String TAG = "SelectPluginPreference";
	
	/**
	 * Stays at this shared default when the attribute is absent or empty.
	 */
	public int[] pluginTypes = ArrayConstants.INT_ARRAY;
	public ArrayList<PluginInfo> plugins;

	public SelectPluginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public SelectPluginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public final void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, Styleable.SELECT_PLUGIN_PREFERENCE, 0, 0);

		final String types = a.getString(0);
		if(!TextUtils.isEmpty(types)) {
			// For example, "a, b" splits into two names, each trimmed. An unknown name maps to -1,
			// which is logged but still kept in the array.
			final String[] ts = types.split(",");
			pluginTypes = new int[ts.length];
			for(int i = 0; i < ts.length; i++) {
				pluginTypes[i] = NativePluginManager.typeFromName(ts[i].trim(), true);
				if(pluginTypes[i] == -1) Log.e(TAG, "bad type=" + ts[i].trim());
			}
		}

		a.recycle();
	}

	@Override
	public CharSequence getSummary() {
		if(plugins == null) {
			plugins = AppUtils.loadPlugins(getContext(), pluginTypes);
		}
		
		// The empty default means key is never null. With no stored value, the summary receives
		// "".
		String key = getPersistedString("");
		
		// Show the plugin label if the persisted key matches a plugin, else the key itself
		if(!TextUtils.isEmpty(key) && plugins != null) {
			for(PluginInfo pi : plugins) {
				if(TextUtils.equals(pi.key, key)) {
					key = pi.getLabel(getContext());
					break;
				}
			}
		}
		
		final CharSequence text = super.getSummary();
		
		if(!TextUtils.isEmpty(text)) {
			// The summary resource acts as a format pattern with the key or label as its only
			// argument, for example "Using %s".
			return String.format(text.toString(), key);
		} else {
			return text;
		}
	}

	@Override
	public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		if(plugins == null) {
			plugins = AppUtils.loadPlugins(getContext(), pluginTypes);
		}

		// With no plugins, only a message is shown and no choice list is built.
		if(plugins.size() == 0) {
			builder.setMessage(R.string.pref_no_plugins_found);
			return;
		}

		// Here null, not "", is passed when nothing is stored.
		String key = getPersistedString(null);

		builder.setSingleChoiceItems(new PluginListAdapter(this, getContext().getApplicationContext(), plugins, key), 0, new PluginDialogListener(this, 0));

		builder.setNegativeButton(R.string.close, null);
		// Clearing the positive button leaves picking a list item as the way to choose.
		builder.setPositiveButton(null, null);

		builder.setNeutralButton(R.string.pref_get_plugins, new PluginDialogListener(this, 1));
	}

	public static void onPluginSelected(SelectPluginPreference preference, DialogInterface dialog, int which) {
		// The index is checked against the cached plugins, which the dialog build has already
		// loaded. An out-of-range index only dismisses the dialog.
		if(which >= 0 && which < preference.plugins.size()) {
			final String key = preference.plugins.get(which).key;
			// If the change listener rejects the key, nothing is persisted, but the dialog still
			// closes as positive.
			if(preference.callChangeListener(key)) {
				preference.notifyChanged();
				preference.persistString(key);
			}

			// Reports a positive close to DialogPreference before the dialog is dismissed.
			preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		dialog.dismiss();
	}
}
