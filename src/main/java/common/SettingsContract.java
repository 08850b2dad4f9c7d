/*
 * Callbacks a settings page offers its preferences: the root group, a confirm dialog with confirm
 * and done runnables, scroll targeting, arguments and page type.
 */
package common;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;

/** What a settings page offers to the preferences on it. */
public interface SettingsContract {
	PreferenceGroup getPreferenceRoot();

	void showConfirmDialog(int settingsType, int messageRes, Runnable onConfirm, Runnable onDone);

	void setPendingScrollPreference(Preference pref);

	Bundle requireArguments();

	int getSettingsType();
}
