/*
 * A non-persistent preference that runs RestoreClickListener on click. On builds with versionCode
 * below 229 it removes itself from its parent. While attached, it listens to the settings bus, and
 * on each feature pack update it shows or hides a progress widget depending on
 * PurchaseState.hasUpdate.
 */
package com.lanvobex.audioplayer.preference

import shared.AppInfo
import shared.PurchaseState
import shared.RestoreClickListener

import android.content.Context
import android.preference.PreferenceManager
import android.util.AttributeSet

import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBus

class RestoreFeaturePakPurchasePref : RawTextPreference, MsgBus.MsgBusSubscriber {
  private var bus: MsgBus = MsgBus.EMPTY

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.preferenceStyle, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
    isPersistent = false
    onPreferenceClickListener = RestoreClickListener(context, 0, this)
  }


  override fun onAttach() {
    if (bus == MsgBus.EMPTY) {
      bus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
      bus.subscribe(this)
    }
  }

  override fun onAttachedToHierarchy(manager: PreferenceManager?) {
    super.onAttachedToHierarchy(manager)

    // When there is no parent group, nothing is removed.
    if (AppInfo.info.versionCode < 229) {
      val preferenceGroup = parentGroup
      preferenceGroup?.removePreference(this) // remove from parent
    }
  }

  override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, obj: Any?) {
    when (msg) {
      R.id.msg_settings_fp_update -> {
        // A widget layout of 0 removes the widget. notifyChanged rebinds the row so the change
        // shows.
        if (PurchaseState.hasUpdate) {
          widgetLayoutResource = R.layout.preference_progress_widget_top
        } else {
          widgetLayoutResource = 0
        }
        notifyChanged()
      }
    }
  }

  override fun onDetach() {
    if (bus != MsgBus.EMPTY) {
      bus.unsubscribe(this)
      bus = MsgBus.EMPTY
    }
  }


  companion object {
    @JvmField
    val defaultValue = 0
  }
}
