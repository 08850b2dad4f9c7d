package common;

import android.preference.PreferenceFragment;

/**
 * The page host that a settings row names (Preference.setFragment) when it opens the settings page in
 * its extras ("target"); SettingsActivity opens such a row's page.
 */
public class SettingsFragment extends PreferenceFragment {
}
