/*
 * Restore preference for website store code 2, with a progress indicator. The updater wraps a
 * WebsiteUpdater that targets update(). Bus messages go to the updater first. A cmd_pf_update_info
 * message for store 2 clears StoreFlags.websiteRequestInProgress and posts msg_settings_fp_update,
 * which FeaturePackPref then merges and applies.
 */
package com.lanvobex.audioplayer.preference;

import core.FeatureStatus;
import core.StoreIcons;
import core.StoreClick;
import core.UpdateRef;
import core.StoreFlags;
import core.WebsiteUpdater;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBus;

public final class RestoreWebsiteFvPurchasePref extends ProgressPreference{
  public static final int DEFAULT_FLAGS;
  public final UpdateRef updater = new UpdateRef(new WebsiteUpdater(0, this, RestoreWebsiteFvPurchasePref.class, "update", "update()V", 0, 3));
  
  static {
    DEFAULT_FLAGS = 0;
  }
  
  public RestoreWebsiteFvPurchasePref(final Context context, final AttributeSet attrs){
    super(context, attrs, true);

    setIcon(StoreIcons.icon(context, 2));
    setOnPreferenceClickListener(new StoreClick(context, 0));
  }
  

  /**
   * Passing null clears all of the updater handler's pending callbacks and messages, so none of
   * them run after the preference is detached.
   */
  @Override public final void onDetach(){
    updater.handler.removeCallbacksAndMessages(null);
    super.onDetach();
  }

  @Override public void onActivityResume(){
  }

  @Override public void onActivityStop(){
  }

  @Override public void onActivityStart(){
  }

  @Override public void onBusMsg(final MsgBus bus, final int msg, final int arg1, final int arg2, final Object obj){
    updater.onBusMsg(bus, msg, arg1, arg2, obj);
    
    if(msg == R.id.cmd_pf_update_info && obj instanceof Bundle){
      final Bundle data = (Bundle) obj;
      final int store = data.getInt("store");
      
      if(store == 2){ // website store
        StoreFlags.websiteRequestInProgress = false;
        // arg1 is 0, so FeaturePackPref schedules a refresh without setting pendingUpdate.
        msgBus.post(R.id.msg_settings_fp_update, 0, 0, null);
      } 
    }
  }

  @Override public final void removeFromParent(){
    super.removeFromParent();
    // Runs after the base removal so that the enabled and progress state match the current flags.
    update();
  }
  
  public final void update(){
    // The preference is enabled only when no website request is running and the version is below
    // 229. Progress is shown while a request is running.
    setEnabled(!StoreFlags.websiteRequestInProgress && FeatureStatus.current.version < 229);
    setProgress(StoreFlags.websiteRequestInProgress? true : false);
  }
} // class
