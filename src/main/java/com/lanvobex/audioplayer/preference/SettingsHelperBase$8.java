/*
 * Preference change listener that accepts every change and has its helper restart the app with
 * restartApp(true), which also shows the restart notice.
 */
package com.lanvobex.audioplayer.preference;

import android.preference.Preference;

import androidx.annotation.UiThread;

public final class SettingsHelperBase$8 implements Preference.OnPreferenceChangeListener
{
  private SettingsHelperBase helper;

  public SettingsHelperBase$8(SettingsHelperBase helper)
  {
    this.helper = helper;
  }

  @UiThread @Override
  public final boolean onPreferenceChange(Preference preference, Object object)
  {
    helper.restartApp(true);
    return true;
  }
}
