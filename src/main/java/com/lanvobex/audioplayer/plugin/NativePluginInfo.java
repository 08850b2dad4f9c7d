/*
 * Immutable description of one plugin, filled once by the plugin manager.
 */
package com.lanvobex.audioplayer.plugin;

/** One plugin as the plugin engine knows it: its id, unique name and name. */
public class NativePluginInfo {
	public final int id;
	public final String uniq_name;
	public final String name;

	public NativePluginInfo(int id, String uniq_name, String name) {
		this.id = id;
		this.uniq_name = uniq_name;
		this.name = name;
	}

	@Override
	public String toString() {
		// Prints the id and unique name and leaves out the display name.
		return "NativePluginInfo id=" + id + " uniq_name=" + uniq_name;
	}
}
