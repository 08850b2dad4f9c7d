/*
 * Shows a dismissible warning preference whose state code is resolved into a future by
 * checkUnusedAppRestrictions, and registers a listener on that future that runs on the app's
 * listener executor. onAttached removes the preference while a dismissal is active, and otherwise
 * runs the check and subscribes to the GUI bus. onDetached unsubscribes. onBindView shows or hides
 * the title, summary and close button according to showingTitles. The close message stores the
 * next warn time and asks the host to close the preference.
 */
package com.lanvobex.audioplayer.preference

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.concurrent.futures.ResolvableFuture
import com.lanvobex.audioplayer.prefs.AppPrefs
import com.lanvobex.equalizer.R
import com.lanvobex.preference.PrefHost
import com.lanvobex.preference.PrefHostOwner
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.base.BusActionBehavior
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout

/**
 * Warning preference driven by the app's unused app restrictions state.
 * Can be closed by the user, which hides it for a week.
 */
class ManageAppWarnPref(context: Context, attrs: AttributeSet):
  RawTextPreference(context, attrs, true),
  MsgBusSubscriber {
  var bus: MsgBus = MsgBus.EMPTY
  /**
   * Makes checkUnusedAppRestrictions run at most once per instance. Nothing here clears it, so
   * later activity-start messages return early.
   */
  var checked: Boolean = false
  /**
   * Vertical padding captured in onCreateView, which onBindView restores when titles are shown
   * because the collapsed state sets it to zero.
   */
  var paddingTopSaved: Int = 0
  var paddingBottomSaved: Int = 0

  init {
    useRawLayout = true
    layoutResource = R.layout.preference_raw_w_close
    applyIconTint = false
    useRawLayout = true
    iconAlignedTop = 1
    iconAlignedHorCenter = true
    recycleEnabled = true
  }

  override fun onDetached() {
    MsgBusHelper.unsubscribeQuietly(bus, this)
    bus = MsgBus.EMPTY

    super.onDetached()
  }

  fun checkUnusedAppRestrictions() {
    if (checked) return
    checked = true

    val priority = DEFAULT_STATE
    val future: ResolvableFuture<Int> = ResolvableFuture.create()
    if (!context.getSystemService<UserManager>(UserManager::class.java).isUserUnlocked) {
      future.set(priority)
      Log.e("PackageManagerCompat", "User is in locked direct boot mode")
    } else if (!com.google.android.gms.internal.play_billing.c2.В(context.packageManager)) {
      future.set(1)
    } else {
      val targetSdkVersion = context.applicationInfo.targetSdkVersion
      if (targetSdkVersion < 30) {
        future.set(priority)
        Log.e("PackageManagerCompat", "Target SDK version below API 30")
      } else if (Build.VERSION.SDK_INT >= 31) {
        if ((androidx.core.content.B.В(context))) {
          future.set(if (targetSdkVersion >= 31) 5 else 4)
        } else {
          future.set(2)
        }
      } else if (Build.VERSION.SDK_INT == 30) {
        future.set(if (androidx.core.content.B.В(context)) 4 else 2)
      } else {
        val c = androidx.core.content.A(context)
        future.addListener(androidx.activity.A(4, c)) { it.run() } // runs where the reply resolves the future
        // The connection may be bound only once; a second attempt fails with IllegalStateException
        // from check.
        check(!c.А) { "Each UnusedAppRestrictionsBackportServiceConnection can only be bound once." }
        c.А = true
        c.В = future
        context.bindService(
          Intent("android.support.unusedapprestrictions.action.CustomUnusedAppRestrictionsBackportService")
                  .setPackage(com.google.android.gms.internal.play_billing.c2.р(
                          context.packageManager)), c, Context.BIND_AUTO_CREATE)
      }
    }
    // The result is delivered on the app executor
    val appExecutors = context.applicationContext.getSystemService("__Executors") as com.lanvobex.async.Executors
    // Runs on the listener executor whether the future was set synchronously above or is completed
    // later by the service.
    future.addListener(androidx.core.content.res.K(future, 8, this), appExecutors.listenerExecutor)
  }

  override fun onCreateView(parent: ViewGroup): View {
    val result = super.onCreateView(parent)
    // Saved here so later binds that zero the padding can restore it.
    paddingTopSaved = result.paddingTop
    paddingBottomSaved = result.paddingBottom
    return result
  }

  override fun onAttached() {
    // Shows the preference only when no dismissal has been recorded and the stored warn time has
    // passed. Otherwise it removes itself without subscribing.
    if(!DragState.dismissed && AppPrefs.warnPrefs.nextWarnTime < System.currentTimeMillis()) {
      super.onAttached()

      checkUnusedAppRestrictions()
      bus = MsgBusHelper.subscribeIfUnbound(context, bus, R.id.bus_gui, this)
    } else {
      parentGroup?.removePreference(this)
    }
  }

  var showingTitles: Boolean = false

  override fun onBindView(view: View) {
    // Views that are not a FastLayout use the default binding.
    val lh = view as? FastLayout ?: return super.onBindView(view)
    if(!showingTitles) {
      lh.setPadding(lh.paddingLeft, 0, lh.paddingRight, 0)

      lh.findChildById(android.R.id.title)?.visibility = View.GONE
      lh.findChildById(R.id.close_button)?.visibility = View.GONE
      lh.findChildById(android.R.id.summary)?.visibility = View.GONE

      return
    }
    lh.setPadding(lh.paddingLeft, paddingTopSaved, lh.paddingRight, paddingBottomSaved)

    lh.findChildById(android.R.id.title)?.visibility = View.VISIBLE
    lh.findChildById(R.id.close_button)?.visibility = View.VISIBLE
    lh.findChildById(android.R.id.summary)?.visibility = View.VISIBLE
    val closeBtn: BusActionButton = lh.requireChildById(R.id.close_button) as BusActionButton

    val axb: BusActionBehavior = closeBtn.behavior
    axb.actionId = R.id.cmd_settings_pref_close
    // Tags the close action with this preference's key, so onBusMsg handles only its own close,
    // where obj == key.
    axb.key = key

    super.onBindView(view)
  }

  override fun onBusMsg(bus: MsgBus, msgId: Int, arg1: Int, arg2: Int, obj: Any?) {
    when (msgId) {
      R.id.cmd_settings_pref_close -> {
        if(obj == key) {
          // Closing at time T stores T + 604,800,000 ms, so onAttached keeps removing the
          // preference until that time.
          val interval: Long = DateUtils.DAY_IN_MILLIS * 7
          AppPrefs.warnPrefs.setNextWarnTime(System.currentTimeMillis() + interval)
          DragState.dismissed = true

          val activity: Activity? = AUtils.lookupActivity(context)
          val prefHost: PrefHost? = if (activity is PrefHostOwner) activity.prefHost else null
          if(prefHost != null) {
            (prefHost as PrefHostAdapter).closePref(this)
          }
        }
      }
      R.id.msg_activity_on_start -> {
        // Responds only to the start of this preference's own context.
        if(obj != context) return
        checkUnusedAppRestrictions()
      }
    }
  }

  // MsgBusSubscriber callbacks, unused here
  override fun onActivityStart() {}
  override fun onActivityResume() {}
  override fun onActivityStop() {}


  companion object {
    /**
     * Code set for a locked user or a targetSdk below 30.
     */
    const val DEFAULT_STATE = 0
  }
}
