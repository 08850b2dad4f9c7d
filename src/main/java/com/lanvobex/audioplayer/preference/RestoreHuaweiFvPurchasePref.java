/*
 * Restore preference that passes no layout to the base class and takes its icon from
 * requestInfo.store. removeFromParent skips the base logic and removes the preference from
 * parentGroup when one is set.
 */
package com.lanvobex.audioplayer.preference;

import core.StoreIcons;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class RestoreHuaweiFvPurchasePref extends BaseRestoreFvPurchasePref{
  
  public RestoreHuaweiFvPurchasePref(final Context context, final AttributeSet attrs){
    super(context, attrs, null);
    
    setIcon(StoreIcons.icon(context, requestInfo.store));
  }
  
  @Override public void onActivityResume(){
  }

  @Override public void onActivityStop(){
  }

  @Override public void onActivityStart(){
  }

  @Override public final void removeFromParent(){
    final PreferenceGroup parent = parentGroup;
    if(parent != null) parent.removePreference(this);
  }
}
