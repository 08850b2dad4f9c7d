/*
 * Redirect preference for feature packs, built with fixed constructor arguments. Its lifecycle
 * callbacks do nothing, and removeFromParent takes it out of parentGroup whenever a parent is set.
 */
package com.lanvobex.audioplayer.preference;

import core.FeatureStatus;
import core.StyleAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class FeaturePackRedirectPref extends RedirectPreference{
  public FeaturePackRedirectPref(final Context context, final AttributeSet attrs){
    super(context, attrs, false, 4, null);
    final TypedArray array = context.obtainStyledAttributes(attrs, StyleAttrs.REDIRECT_PREF, 0, 0);
    array.getBoolean(0, false);
    array.recycle();
  }
  
  @Override public void onActivityResume(){
  }

  @Override public void onActivityStop(){
  }

  @Override public void onActivityStart(){
  }

  @Override public final void removeFromParent(){
    final int version = FeatureStatus.current.version;
    
    final PreferenceGroup parent = parentGroup;
    
    // A null parentGroup means the preference is not attached, so there is nothing to remove.
    if(parent != null) parent.removePreference(this);
  }
} // class
