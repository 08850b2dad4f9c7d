/*
 * Restore preference using the RustoreLayouts layout and the icon for store code 8. Whether it
 * stays in the list depends on RustoreOps.isAvailable.
 */
package com.lanvobex.audioplayer.preference;

import core.RustoreOps;
import core.StoreIcons;
import core.RustoreLayouts;

import android.content.Context;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

public final class RestoreRustoreFvPurchasePref extends BaseRestoreFvPurchasePref{
  
  public RestoreRustoreFvPurchasePref(final Context context, final AttributeSet attrs){
    super(context, attrs, RustoreLayouts.DEFAULT);
    
    setIcon(StoreIcons.icon(context, 8));
  }
  
  @Override public void onActivityResume(){
  }

  @Override public void onActivityStop(){
  }

  @Override public void onActivityStart(){
  }

  @Override public final void removeFromParent(){
    // When the store is reported unavailable, the preference is removed from its group directly.
    // Otherwise the base class decides.
    if(!RustoreOps.isAvailable(getContext())) {
      final PreferenceGroup parent = parentGroup;
      if (parent != null) parent.removePreference(this);
    } else {
      super.removeFromParent();
    }
  }
}
