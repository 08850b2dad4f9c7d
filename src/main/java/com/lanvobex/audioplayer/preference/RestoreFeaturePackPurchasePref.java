/*
 * Preference for restoring a feature pack purchase. It picks its layout by store and shows the
 * store name for requestInfo.store as the summary. removeFromParent decides whether the base class
 * handles removal or the preference is taken straight out of its group.
 */
package com.lanvobex.audioplayer.preference;

import core.StoreText;
import core.FeatureStatus;
import core.PrefLayouts;
import core.RustoreLayouts;
import core.StoreIcons;
import core.SpanBuilder;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

import com.lanvobex.equalizer.R;

public final class RestoreFeaturePackPurchasePref extends BaseRestoreFvPurchasePref{
  
  public RestoreFeaturePackPurchasePref(final Context context, final AttributeSet attrs){
    // The layout is chosen before the base constructor runs, so StoreIcons.isRustore decides which
    // layout set is used.
    super(context, attrs, StoreIcons.isRustore(context)? RustoreLayouts.DEFAULT : PrefLayouts.DEFAULT);
    
    SpanBuilder sb = new SpanBuilder();
    
    final int store = requestInfo.store;
    String storeDisplayName = null;
    // Store codes 1 and 9 both map to the same name. Any code not listed leaves storeDisplayName
    // null.
    switch (store) {
      case 1: { storeDisplayName = context.getString(R.string.google_play); } break;
      case 2: { storeDisplayName = context.getString(R.string.poweramp_site); } break;
      case 7: { storeDisplayName = context.getString(R.string.hms_app_gallery); } break;
      case 8: { storeDisplayName = context.getString(R.string.rustore); } break;
      case 9: { storeDisplayName = context.getString(R.string.google_play); } break;
    }
    sb.appendWithSpan(storeDisplayName, StoreText.storeSpan(context));
    
    setSummary(sb);
  }
  
  @Override public void onActivityResume(){
  }

  @Override public void onActivityStop(){
  }

  @Override public void onActivityStart(){
  }

  @Override public final void removeFromParent(){
    // The base removal logic is used only from version 229, and only when there are no packs or
    // packNumber is below virtualPackNumber. For example, packNumber 1 with virtualPackNumber 2
    // goes to the base class; in every other case the preference is removed from its parent
    // directly.
    if(FeatureStatus.current.version >= 229 && (FeatureStatus.packCount() <= 0 || requestInfo.packNumber < requestInfo.virtualPackNumber)){
      super.removeFromParent();
    } else {
      final PreferenceGroup parent = parentGroup;
      
      if(parent != null) parent.removePreference(this);
    }
  }

  /**
   * Uses the same version 229 threshold as removeFromParent.
   */
  @Override public final boolean isSupported(){
    return FeatureStatus.current.version >= 229;
  }
} // class
