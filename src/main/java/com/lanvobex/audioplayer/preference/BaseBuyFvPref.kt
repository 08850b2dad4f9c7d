/*
 * Drives the purchase card for the full version. update() copies requestInfo and Licensing state
 * into the base-class fields (isTrial, hasFailed, isNewApi, hasNoLink, summaryText, buttonLabel).
 * BuyPrefBase.onBindView then applies those fields to the views and calls configureLayout here for
 * icons, button commands and margins. A bus message either schedules a debounced update() on the
 * shared handler or closes the card; closing sets hide_pref and removes the preference from its
 * host. Subclasses supply the store icon, the pending-purchase check and the storage behind
 * hide_pref, which shouldHide() reads on attach.
 */
package com.lanvobex.audioplayer.preference

import common.AnimationSettings
import common.BuildFlags
import common.FastLayoutParams
import common.Licensing
import common.LinkSpan
import common.PrefHostActivity
import common.PrefHostImpl
import common.PrefInfo
import common.PurchaseState
import common.Res
import common.ScaledDrawable
import common.SpanBuilder
import common.SpanStyles

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.lanvobex.equalizer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.ProgressBar

import kotlin.math.roundToInt

abstract class BaseBuyFvPref(
    context: Context,
    attrs: AttributeSet?,
    info: PrefInfo,
) : BuyPrefBase(context, attrs, info) {

  /**
   * Set to true by handleClose; shouldHide() reads it only when hasRestore is set.
   */
  abstract var hide_pref: Boolean

  /**
   * Drawable shown on the buy button on the older path outside trial; it is scaled to 24dp when
   * larger than that or unsized.
   */
  abstract val storeIconRes: Int
  abstract fun isPurchasePending(): Boolean

  /**
   * Fixed for the life of the instance; it picks the title string and the long buy-button label.
   */
  val isAlternate: Boolean
  /**
   * Small spinner used as the buy-button icon while isTrial is set.
   */
  val spinnerDrawable: Drawable?

  init {
    // Whole UTC days since the Unix epoch; e.g. 1,700,000,000,000 ms / 86,400,000 gives 19675,
    // which is odd, so isAlternate is true.
    val day = (System.currentTimeMillis() / (1000 * 60 * 60 * 24)).toInt()

    // Alternates the naming between odd and even days
    isAlternate = (day and 1) != 0

    // Compact cards hide the title view in onBindView, so only full cards get a title.
    if ( !compact ) {
      title = Res.text(context, if ( isAlternate ) R.string.fv else R.string.fv_app_name, true)
    }

    // Borrows the indeterminate drawable of a throwaway ProgressBar and clears its callback before
    // it is reused as a button icon.
    spinnerDrawable = ProgressBar(context, null, android.R.attr.progressBarStyleSmallTitle, 0).indeterminateDrawable?.apply { callback = null }

    // Initial value only; update() recomputes it on every refresh.
    isNewApi = Licensing.sdk.value >= 229
  }

  /**
   * Recomputes all card state from requestInfo, then calls notifyChanged so the next bind shows
   * it. It runs on attach, after debounced bus messages and for a pending update queued by
   * onBindView.
   */
  final override fun update() {
    requestInfo.let {
      isTrial = it.trial
      // Only status 4 counts as failure; it disables buying and makes the price line show the
      // error text.
      hasFailed = it.status == 4
      isNewApi = Licensing.sdk.value >= 229
      // A null summary disables buying, and without a failure it also shows the price spinner on
      // the older path.
      hasNoLink = it.summary == null

      val addonsString: CharSequence? = it.summary
      val isPurchasePending = isPurchasePending()

      // True when requestInfo.productId is among the products listed in requestInfo.
      val isPurchased = it.products.any { productId ->
        productId == it.productId
      }

      // Names the store the license came from; types 1 and 9 both give the Google Play string, and
      // unknown types give null.
      val acquiredFrom = when ( it.storeType ) {
        1 -> context.getString(R.string.google_play)
        2 -> context.getString(R.string.poweramp_site)
        7 -> context.getString(R.string.hms_app_gallery)
        8 -> context.getString(R.string.rustore)
        9 -> context.getString(R.string.google_play)
        else -> null
      }

      // Same mapping applied to Licensing.store; only the newer path shows it, in place of
      // acquiredFrom.
      val purchaseFrom = if ( Licensing.store.value == 1 ) {
        context.getString(R.string.google_play)
      } else if ( Licensing.store.value == 2 ) {
        context.getString(R.string.poweramp_site)
      } else if ( Licensing.store.value == 7 ) {
        context.getString(R.string.hms_app_gallery)
      } else if ( Licensing.store.value == 8 ) {
        context.getString(R.string.rustore)
      } else if ( Licensing.store.value == 9 ) {
        context.getString(R.string.google_play)
      } else {
        null
      }

      // Each block adds a newline only when text already precedes it, so the first line never
      // starts with a break. Old path, not pending, not purchased, storeType 1: summary, then the
      // one-time/lifetime line, then the store name, on three lines.
      val sb = SpanBuilder().apply {
        // The requestInfo summary appears only on the older path.
        if ( addonsString != null && !isNewApi ) {
          appendText(addonsString)
        }
        if ( !isPurchasePending ) {
          if ( isNotEmpty() ) {
            appendText("\n")
          }
          appendText(context.getString(R.string.one_time_purchase))
          appendText(" | ")
          appendText(context.getString(R.string.lifetime_license))
        }
        if ( isNewApi ) {
          if ( !purchaseFrom.isNullOrEmpty() ) {
            if ( isNotEmpty() ) {
              appendText("\n")
            }
            appendSpan(purchaseFrom, SpanStyles.primary(context))
          }
        } else if ( acquiredFrom != null ) {
          if ( acquiredFrom.isNotEmpty() ) {
            if ( isNotEmpty() ) {
              appendText("\n")
            }
            appendSpan(acquiredFrom, SpanStyles.primary(context))
          }
        }
        // The pending and already-purchased blocks exclude each other and appear only on the older
        // path; both end with a link to the already_purchased settings screen.
        if ( !isNewApi && isPurchasePending ) {
          if ( isNotEmpty() ) {
            appendText("\n")
          }
          appendText(context.getString(R.string.purchase_is_pending))
          appendText("\n")
          appendSpan(context.getString(R.string.try_restore_purchase), LinkSpan("settings/already_purchased"))
        } else if ( !isNewApi && isPurchased ) {
          if ( isNotEmpty() ) {
            appendText("\n\n")
          }
          // Start offset of the restore block, so the 1.1x size span covers only that block.
          val o = length
          appendText(context.getString(R.string.pref_already_purchased_q))
          append('\n')
          appendSpan(context.getString(R.string.try_restore_purchase), LinkSpan("settings/already_purchased"))

          setSpan(RelativeSizeSpan(1.1f), o, length, 33)
        }
      }

      summaryText = sb

      // On the newer path the button reads as a thank-you; otherwise compact or odd-day cards get
      // the long label.
      buttonLabel = if ( isNewApi ) {
        Res.text(context, R.string.thanks_for_purchase, true)

      } else {
        getFVBuyButtonLabel(context, compact || isAlternate, false)
      }

      if ( !compact ) {
        // Older path: two double-spaced feature lines. Newer path: all three lines, single-spaced.
        val drawFeatures = !isNewApi

        setSummary(
          getFVSummary(context, drawFeatures, drawFeatures, context.resources.getBoolean(R.bool.allow_fv_emoji))
        )
      }

      // Debug builds disable the preference.
      isEnabled = !BuildFlags.debug

      notifyChanged() // Update preference status
    }
  }

  /**
   * Buying needs the older path, a link, no failure and no trial.
   */
  final override fun isBuyEnabled() = !isNewApi && !hasNoLink && !hasFailed && !isTrial

  final override fun isBuyVisible() = true

  /**
   * The newer path never shows the price spinner.
   */
  final override fun isPriceLoading() = !isNewApi && super.isPriceLoading()

  /**
   * Called at the end of BuyPrefBase.onBindView; flags receives the visibility used for title,
   * summary and the info and close buttons.
   */
  override fun configureLayout(
    layout: FastLayout, flags: Int, title: TextView, summary: TextView,
    closeButton: BusActionButton, buyButton: BusActionButton, infoButton: BusActionButton, priceTextView: TextView) {
    title.compoundDrawablePadding = getDp(8)
    val badge = context.getDrawable(R.drawable.app_unlock_badge_32dp)
    if ( badge != null ) {
      badge.setBounds(0, 0, getDp(32), getDp(32))
      title.setCompoundDrawables(badge, null, null, null)
    }

    // The close button appears only on full cards on the newer path.
    closeButton.visibility = if ( isNewApi && !compact ) View.VISIBLE else View.GONE

    infoButton.setSubLabel(
      if ( isNewApi ) context.getString(R.string.more_info)
      else context.getString(R.string.more_info) + " | " + context.getString(R.string.pref_all_purchasing_methods)
    )

    // Icon priority: the tinted thumb-up on the newer path, then the spinner during trial, then
    // the store icon.
    val buyIcon: Drawable? = if ( isNewApi ) {
      context.getDrawable(R.drawable.thumb_up_24dp)?.mutate()?.apply {
        val colorRes = AUtils.getAttrResId(context, android.R.attr.textColorPrimary)
        // A zero attribute id clears the tint instead of loading a color list.
        setTintList(if ( colorRes != 0 ) context.resources.getColorStateList(colorRes, context.theme) else null)
      }
    } else if ( isTrial ) {
      spinnerDrawable
    } else {
      val storeIcon = context.getDrawable(storeIconRes)
      val dp = getDp(24)
      // Oversized or unsized store icons are scaled down to 24dp
      if ( storeIcon != null && ( storeIcon.intrinsicWidth > dp || storeIcon.intrinsicWidth == 0 ) ) {
        ScaledDrawable(storeIcon, dp, dp)
      } else {
        storeIcon
      }
    }
    buyButton.setIcon(buyIcon)

    // A tap on the buy button sends this fixed command with the buy argument and product id from
    // requestInfo.
    val buyBehavior = buyButton.behavior
    buyBehavior.arg2 = requestInfo.buyCmdArg
    buyBehavior.cmd = 252510556
    buyBehavior.stringArg = requestInfo.productId

    val closeBehavior = closeButton.behavior
    closeBehavior.cmd = R.id.cmd_settings_buy_fv_close
    // arg1 carries the store type, so onBusMsg closes only the card for the same store.
    closeBehavior.arg1 = requestInfo.storeType

    val params = priceTextView.layoutParams as FastLayoutParams
    // The top margin is removed only on the newer path when a link exists.
    params.topMargin = if ( hasNoLink || !isNewApi ) params.topMargin else 0

    infoButton.behavior.stringArg = "settings/buy_methods?no_backstack=1"
  }

  /**
   * Marks the card hidden for shouldHide(), turns animations off, then removes the card if the
   * activity exposes a preference host.
   */
  fun handleClose() {
    hide_pref = true
    AnimationSettings.instance.setEnabled(false)

    val activity = AUtils.getActivity(context)
    val prefHost = if ( activity is PrefHostActivity ) activity.getPrefHost() else null
    if ( prefHost != null ) {
      (prefHost as PrefHostImpl).remove(this)
    }
  }

  override fun onActivityStart() {
  }

  override fun onActivityResume() {
  }

  override fun onActivityStop() {
  }

  override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {
    when ( what ) {
      R.id.msg_settings_fp_update -> {
        // Delay the update to process several messages at once
        if ( ( arg1 and 4 ) != 0 ) {
          pendingUpdate = true
        }

        // Each message restarts the 100 ms delay, so a burst yields one update() 100 ms after the
        // last message.
        handler.removeCallbacks(updateRunnable)
        handler.postDelayed(updateRunnable, 100)

      }

      R.id.cmd_settings_buy_fv_close -> {
        if ( arg1 == requestInfo.storeType ) {
          handleClose()
        }
      }
    }
  }

  /**
   * withEmoji adds an emoji prefix and asks Res.text for emoji text; isFVName picks the long or
   * the short label.
   */
  open fun getFVBuyButtonLabel(context: Context, isFVName: Boolean, withEmoji: Boolean): CharSequence =
    (if ( withEmoji ) "\uD83D\uDECD\uFE0F " else "") + Res.text(context, if ( isFVName ) R.string.buy_fv_app else R.string.buy_fv_app_short, withEmoji)

  /**
   * Builds two or three bullet lines, each sized at 15sp in pixels; at a scaled density of 2.0
   * that is 30 px. doubleSpacing puts a blank line between bullets, and skipLastLine omits the
   * third.
   */
  fun getFVSummary(context: Context, skipLastLine: Boolean, doubleSpacing: Boolean, withEmoji: Boolean): Spannable {
    val fontSize = context.resources.displayMetrics.let {
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, it).roundToInt()
    }
    return SpanBuilder().apply {
      appendSpan(SpanBuilder().apply {
        appendText("\u25cf  ")
        appendText(if ( withEmoji ) " " + context.getString(R.string.fv_emoji1) + "  " else "")
        appendText(context.getString(R.string.fv_line1))
      }, Res.absoluteSize(fontSize))
      appendText(if ( doubleSpacing ) "\n\n" else "\n")
      appendSpan(SpanBuilder().apply {
        appendText("\u25cf  ")
        appendText(if ( withEmoji ) " " + context.getString(R.string.fv_emoji2) + "  " else "")
        appendText(context.getString(R.string.fv_line2))
      }, Res.absoluteSize(fontSize))

      if ( !skipLastLine ) {
        appendText(if ( doubleSpacing ) "\n\n" else "\n")
        appendSpan(SpanBuilder().apply {
          appendText("\u25cf  ")
          appendText(if ( withEmoji ) " " + context.getString(R.string.fv_emoji3) + "  " else "")
          appendText(context.getString(R.string.fv_line3))
        }, Res.absoluteSize(fontSize))
      }
    }
  }

  /**
   * With sdk below 229 the card never hides. At 229 or above it hides whenever hasRestore is
   * unset; with hasRestore it hides only once it was closed or PurchaseState.owned is positive.
   */
  override fun shouldHide(): Boolean {
    return ( hasRestore && Licensing.sdk.value >= 229 && ( hide_pref || PurchaseState.owned.value > 0 ) ) || ( !hasRestore && Licensing.sdk.value >= 229 )
  }
}
