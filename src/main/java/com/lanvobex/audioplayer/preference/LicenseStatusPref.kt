/*
 * Shows the license status card. update() reads the license type, price and title from Sync while
 * holding a lock on the Sync class, then sets the icon and text lines by the Licensing.sdk value.
 * StatusUpdater gets update() as its callback and receives every bus message; its handler also
 * runs the delayed first refresh. launchScheduled is shared by all instances, so once any card
 * schedules that delayed refresh, later attaches skip it.
 */
package com.lanvobex.audioplayer.preference

import common.Licensing
import common.SpanBuilder
import common.SpanStyles
import common.StatusUpdater
import common.Styleables

import android.content.Context
import android.util.AttributeSet

import com.lanvobex.audioplayer.Sync
import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBus

/**
 * Shows the premium status section.
 *
 * @see BaseBuyFvPref
 */
class LicenseStatusPref(context: Context, attrs: AttributeSet?) : ProgressPreference(context, attrs, true) {

  /**
   * Bus messages are forwarded to it, and it calls back into update().
   */
  val updater = StatusUpdater(::update)

  /**
   * When set, the card removes itself once sdk reaches 272; otherwise the current_status heading
   * goes at the top of its lines.
   */
  val showCurrentStatus: Boolean

  init {
    val a = context.obtainStyledAttributes(attrs, Styleables.LicenseStatusPref, 0, 0)
    showCurrentStatus = a.getBoolean(0, false)
    a.recycle()

    key = "license_status"

    setIconAlignedTop(1)
  }

  @Suppress("DEPRECATION")
  override fun onDetached() {
    // Drops the pending delayed refresh so it cannot run after detach.
    updater.handler.removeCallbacksAndMessages(null)
    super.onDetached()
  }

  override fun onActivityStart() {
  }

  override fun onActivityResume() {
  }

  override fun onActivityStop() {
  }

  override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) = updater.onBusMsg(bus, what, arg1, arg2, obj)

  override fun onAttachedToHierarchy() {
    if ( showCurrentStatus && Licensing.sdk.value >= 272 ) {
      parentGroup?.removePreference(this)
      return
    }

    super.onAttachedToHierarchy()

    // Below 229 the first attach shows progress for one second, then clears it and updates again.
    if ( Licensing.sdk.value < 229 && !launchScheduled ) {
      launchScheduled = true
      setProgress(true)

      updater.handler.postDelayed({
        setProgress(false)
        update()
      }, 1000)
    }

    update()
  }

  fun update() {
    var licenseType: String? = null
    var price: String? = null

    // Any Throwable from Sync is ignored; values not yet read stay null, and the title may keep
    // its earlier text.
    try {
      synchronized(Sync::class.java) {
        Sync.load("ps")
        Sync.setMode(3, null)
        licenseType = Sync.native_lock(-1)
        price = Sync.native_lock(-2)

        title = Sync.native_lock(-3)
        Sync.native_close(2)
      }
    } catch ( ignored: Throwable ) {
    }

    val sdk = Licensing.sdk
    val state = sdk.value
    // Only three cases are handled: 229 or above, 4, and 2 or 3. Any other value leaves the icon
    // and lines unchanged.
    if ( state >= 229 ) {
      setIcon(R.drawable.check_big)

      // Same store-to-name mapping as BaseBuyFvPref; types 1 and 9 both give Google Play.
      val getStoreName: (Int) -> String? = {
        when ( it ) {
          1 -> context.getString(R.string.google_play)
          2 -> context.getString(R.string.poweramp_site)
          7 -> context.getString(R.string.hms_app_gallery)
          8 -> context.getString(R.string.rustore)
          9 -> context.getString(R.string.google_play)
          else -> null
        }
      }

      val store = Licensing.store
      val storeName = getStoreName(store.value)

      val sb = SpanBuilder().apply {
        // Only store 2 shows the license key, and then only in masked form.
        if ( store.value == 2 ) {
          // Only part of the license is shown
          val license = if ( sdk.value >= 229 ) Licensing.license.value else null
          if ( license != null && license.length > 6 ) {
            if ( isNotEmpty() ) {
              appendText("\n")
            }
            // Keeps the first two characters, masks the next four and keeps the rest; "ABCDEFGH"
            // becomes "AB****GH". Keys of six characters or fewer are skipped.
            appendText(license.substring(0, 2))
            appendText("****")
            appendText(license.substring(6))
          }
        }

        if ( storeName != null ) {
          if ( isNotEmpty() ) {
            appendText("\n")
          }
          appendSpan(storeName, SpanStyles.primary(context))
        }
      }

      setLines(true, false, if ( showCurrentStatus ) context.getString(R.string.current_status) else null,
        null,
        price,
        licenseType,
        context.getString(R.string.thanks_for_purchase),
        sb,
      )
    } else if ( state == 4 ) {
      setLines(true, false, if ( showCurrentStatus ) context.getString(R.string.current_status) else null, null,
        context.getString(R.string.pref_peq_is_in_trial_unlocked),
        context.getString(R.string.pref_peq_core_equ_is_free_others_premium),
      )
      setIcon(R.drawable.sparkles_32dp)
    } else if ( state == 2 || state == 3 ) {
      setLines(true, false, if ( showCurrentStatus ) context.getString(R.string.current_status) else null, null,
        context.getString(R.string.pref_peq_core_equ_is_free_others_premium),
      )
      setIcon(R.drawable.sparkles_32dp)
    }
  }

  companion object {
    @JvmField
    var launchScheduled = false
  }
}
