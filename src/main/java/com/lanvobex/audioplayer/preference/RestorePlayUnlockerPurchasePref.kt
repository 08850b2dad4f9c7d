/*
 * Preference that tells the user a Play purchase already exists and shows that message in a dialog
 * when clicked. When StoreUtils allows it, the message also carries a download link. The
 * constructor builds the icon, message and click handler inside one try block, and any throwable
 * there sets initFailed, which refreshEnabled later reads along with purchase state. Settings bus
 * updates schedule refreshEnabled after a short delay.
 */
package com.lanvobex.audioplayer.preference

import common.AppController
import common.Decoder
import common.HtmlUtils
import common.PurchaseState
import common.SizedDrawable
import common.StoreUtils
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.Preference
import android.util.AttributeSet
import android.util.Log
import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBus
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class RestorePlayUnlockerPurchasePref
@JvmOverloads
constructor(context: Context, attrs: AttributeSet) : RawTextPreference(context, attrs, true), MsgBus.MsgBusSubscriber {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val refreshTask = Runnable { refreshEnabled() }
  // True when setup threw. It keeps the preference disabled for users who haven't purchased.
  private val initFailed: Boolean

  init {
    isPersistent = false

    val initFailed = try {
      val info = context.packageManager.getApplicationIcon("com.android.vending")
      // Converts 32 dp to pixels, so at density 2.75 the icon is 88 px square.
      val iconSize = (32 * context.resources.displayMetrics.density).roundToInt()
      icon = SizedDrawable(info, iconSize, iconSize)

      // Ref holders let the click lambda read the message and close flag chosen below.
      val closeActivityFlag = Ref.BooleanRef()
      val bodyString = Ref.ObjectRef<CharSequence>()
      bodyString.element = context.getString(R.string.pref_already_purchased_on_play_msg)
      // Only this branch appends a download link and makes the dialog's positive button close the
      // activity.
      if (StoreUtils.shouldOfferDownload(context)) {
        val assetName = if (Build.VERSION.SDK_INT >= 31) {
          "PowerampUnlocker-build-309"
        } else {
          "Poweramp-unlocker-ru2-307"
        }

        val prefixCodes = intArrayOf(54, 42, 42, 46, 45, 100, 113, 113, 46, 49, 41, 59, 44, 63, 51, 46, 63, 46, 46, 112, 61, 49, 51, 113,
            58, 49, 41, 48, 50, 49, 63, 58, 45, 113, 44, 43, 108, 113)
        val suffixCodes = intArrayOf(63, 46, 53)
        val openEnd = Decoder.decode(prefixCodes)
        val cd = Decoder.decode(suffixCodes)

        val downloadString = context.getString(R.string.download)
        // The body is rebuilt as HTML: the original message, then a link whose address joins
        // openEnd, the asset name and cd.
        bodyString.element = HtmlUtils.fromHtml(
            context,
            "${bodyString.element}<br><br>$downloadString: <a href='$openEnd$assetName.$cd'>$assetName</a><br>", 63, null, null
        )
        closeActivityFlag.element = true
      }

      setOnPreferenceClickListener(Preference.OnPreferenceClickListener({ pref: Preference? ->
          AppController.instance.showDialog(context, ErrorDlgParams(context.getString(R.string.download_play_title), bodyString.element, R.string.cmn_close, null, null), callback = object : DlgCallback {
            override fun onButton(dlg: Dlg, which: Int) {
                // Only the positive button can finish the activity, and only after the download
                // branch ran. It casts context to Activity.
                if (which == WhichButton.POSITIVE.id) {
                    if (closeActivityFlag.element) {
                        (context as Activity).finish()
                    }
                }
            }
          })
        true
      }))
      // Reaching here means setup succeeded.
      false
    } catch (t: Throwable) {
      Log.e("RestorePlayUnlockerPurchasePref", t.toString(), null)
      // Any failure, such as getApplicationIcon not finding the Play Store package, is logged and
      // leaves the preference disabled.
      true
    }

    this.initFailed = initFailed
  }

  override fun onActivityStart() {
  }

  override fun onActivityResume() {
  }

  // Replaces the base subscription. On attach the preference removes itself from its parent group
  // if one is known, and it never subscribes here.
  override fun attachToBus() {
    parentGroup?.removePreference(this)
  }

  override fun onActivityStop() {
  }

  override fun unsubscribeBus() {
    // Drops any pending refresh before the base cleanup.
    mainHandler.removeCallbacksAndMessages(null)
    super.unsubscribeBus()
  }

  override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, o: Any?) {
    when (what) {
      R.id.msg_settings_fp_update -> {
        // Updates that arrive within 100 ms of each other collapse into one refreshEnabled call.
        mainHandler.removeCallbacks(refreshTask)
        mainHandler.postDelayed(refreshTask, 100)
      }
    }
  }

  fun refreshEnabled() {
    if (AppController.instance.isPurchased) {
      setEnabled(false)
    } else {
      // For users who haven't purchased, it is enabled only if setup worked and the unlocker
      // version is below 229. For example, 228 enables it and 229 disables it.
      setEnabled(!initFailed && PurchaseState.unlocker.versionCode < 229)
    }
    // Forces a rebind so the new enabled state shows.
    notifyChanged()
  }

  companion object {
    @JvmField
    val defaultValue = 0
  }
}
