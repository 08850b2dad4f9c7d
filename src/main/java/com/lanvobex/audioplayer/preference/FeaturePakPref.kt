/*
 * Shows feature pack purchase status as a preference row. updateSummary copies flags from
 * PurchaseState into fields and builds a styled price or status text. When not compact, it also
 * builds a bulleted description. onBindView then applies those fields to the buy button, price
 * text and progress bar of a FastLayout. onAttach subscribes to the settings bus, and the first
 * attach of any instance also starts PurchaseState setup. Bus update messages are coalesced into
 * one delayed post of refreshTask, and onDetach unsubscribes and clears this handler's pending
 * posts.
 */
package com.lanvobex.audioplayer.preference

import shared.ActivityLifecycle
import shared.AppInfo
import shared.AppLog
import shared.DelayedAction
import shared.DelayedRefresh
import shared.FastLayoutParams
import shared.FeatureFlags
import shared.MainThread
import shared.PurchaseState
import shared.SettingsLink
import shared.SpannableBuilder
import shared.StringUtils
import shared.StyleAttrs
import shared.SyncTarget

import android.content.Context
import android.content.res.TypedArray
import android.os.Looper
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lanvobex.audioplayer.Sync
import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.ProgressBar
import com.lanvobex.widget.base.SceneFastLayout

class FeaturePakPref : RawTextPreference, ActivityLifecycle, MsgBus.MsgBusSubscriber {
  /**
   * Price or status text from updateSummary. A null value means no price is known and the pak is
   * not included; onBindView treats it like empty text, which disables the button and shows the
   * progress bar.
   */
  private var summary: Spannable? = null
  private var included = false
  private var showExtendedInfo = false
  private var purchasePending = false
  private var purchaseDone = false
  private var available = false
  private var purchased = false
  /**
   * Set by an update message with arg1 == 1. Other values leave it as it is. onBindView schedules
   * its DelayedAction only while this is set and purchased is true.
   */
  private var pendingUpdate = false

  private val compact: Boolean
  private val buttonText: String

  private var bus: MsgBus = MsgBus.EMPTY
  private val handler = android.os.Handler(Looper.getMainLooper())
  private val refreshTask = DelayedRefresh(20, this)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.preferenceStyle, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle,
      defStyleRes) {
    useCustomLayout = true

    layoutResource = R.layout.preference_feature_pak

    // Index 0 of StyleAttrs.FeaturePakPref sets compact mode and defaults to false. It must be
    // read before updateSummary, which uses compact to choose the trial link and the bulleted
    // description.
    val array: TypedArray = context.obtainStyledAttributes(attrs, StyleAttrs.FeaturePakPref, defStyle, defStyleRes)
    compact = array.getBoolean(0, false)
    array.recycle()

    updateSummary()

    if (!compact) {
      setTitle(FeatureFlags.getString(context, R.string.intro_feat_paks, FeatureFlags.fp))
    }

    val fp = FeatureFlags.fp
    // The button label gets a fixed prefix only when FeatureFlags.fp is set.
    buttonText = StringUtils.concat(
        if (fp) "\ud83d\udecd\ufe0f " else "",
        FeatureFlags.getString(context, R.string.buy_feature_pak_1, fp), )

    notifyChanged()
    isRecycleEnabled = true
  }


  override fun onAttach() {
    // EMPTY marks the unsubscribed state, and onDetach restores it. The check stops a second
    // subscription on repeated attaches.
    if (bus == MsgBus.EMPTY) {
      bus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
      bus.subscribe(this)
    }
    // State is moved to 1 before subscribing and to 2 before loading, so later attaches skip this
    // block. The second check skips loading if subscribing moved the state off 1.
    if (PurchaseState.state == 0) { // one time setup
      PurchaseState.state = 1
      PurchaseState.bus.subscribe(PurchaseState)
      if (PurchaseState.state == 1) { // double check
        PurchaseState.state = 2
        PurchaseState.load()
        PurchaseState.register(PurchaseState)
        Sync.send(SyncTarget.PURCHASE_STATE)
      }
    }
  }


  override fun onBindView(view: View) {
    // Views that are not a FastLayout get only the default binding, and a warning is logged.
    if (view !is FastLayout) {
      AppLog.w("FeaturePakPref", "BAD view=$view")
      super.onBindView(view)
      return
    }

    val compact = compact
    // In compact mode the title, close button, summary and info button are all GONE.
    val hideCompactVisiblity = if (compact) View.GONE else View.VISIBLE
    val title = view.findChild(android.R.id.title)
    title.setVisibility(hideCompactVisiblity)
    view.findChild(R.id.close_button).setVisibility(hideCompactVisiblity)
    view.findChild(android.R.id.summary).setVisibility(hideCompactVisiblity)
    view.findChild(R.id.info_button).setVisibility(hideCompactVisiblity)

    if (!compact) {
      // Paddings are dp scaled by density. At density 2.0 the top padding is 20 px when not
      // compact and 32 px when compact.
      view.setPadding(view.paddingLeft, (context.resources.displayMetrics.density * 10).toInt(), view.paddingRight, view.paddingBottom)
      title.setPadding(title.paddingLeft, title.paddingTop, title.paddingRight, (context.resources.displayMetrics.density * 8).toInt())
    } else {
      view.setPadding(view.paddingLeft, (context.resources.displayMetrics.density * 16).toInt(), view.paddingRight, view.paddingBottom)
    }

    super.onBindView(view)

    val summary = summary
    // Covers both a null summary (no price yet) and zero-length text.
    val isSummaryEmpty = summary == null || summary.isEmpty()

    val button = view.findChild(R.id.buy_pak_button) as FastButton
    (button.layoutParams as FastLayoutParams).alignment = 1
    button.scaleX = if (compact) 1.15f else 1f
    button.scaleY = if (compact) 1.15f else 1f
    button.setLabel(buttonText)
    button.setPadding((context.resources.displayMetrics.density * if (compact) 24 else 14).toInt(),
        (context.resources.displayMetrics.density * if (compact) 12 else 8).toInt(),
        if (compact) (context.resources.displayMetrics.density * 24).toInt() else (context.resources.displayMetrics.density * 16).toInt(),
        (context.resources.displayMetrics.density * if (compact) 12 else 8).toInt())

    // Enabled only on builds that allow purchase, with a price text, and when the purchase is
    // neither done (state 4) nor pending. Hidden once included or purchased.
    button.setEnabled(available && !isSummaryEmpty && !purchaseDone && !purchasePending)
    button.setVisibility(if (included || purchased) View.GONE else View.VISIBLE)

    val price = view.findChild(R.id.price) as TextView
    val priceLP = price.layoutParams as FastLayoutParams
    priceLP.alignment = 1
    // The 8 dp gap is used when compact with text, or when the button above is hidden. Otherwise
    // it is 0.
    priceLP.topMargin = if ((compact && !isSummaryEmpty) || included || purchased) (context.resources.displayMetrics.density * 8).toInt() else 0
    price.gravity = Gravity.CENTER_HORIZONTAL
    price.text = if (isSummaryEmpty) "" else summary
    // Makes the SettingsLink spans in the text clickable.
    price.movementMethod = LinkMovementMethod.getInstance()

    val progress = view.findChild(R.id.price_progress) as ProgressBar
    // The progress bar shows while the text is empty (for example a price still loading) or a
    // purchase is pending.
    if (!isSummaryEmpty && !purchasePending) {
      progress.visibility = View.GONE
    } else {
      val lp = progress.layoutParams as FastLayoutParams
      lp.alignment = 1
      lp.topMargin = if (compact) (context.resources.displayMetrics.density * 8).toInt() else 0
      progress.visibility = View.VISIBLE
    }


    // Assumes the bound FastLayout is a SceneFastLayout.
    val scene = (view as SceneFastLayout).scene
    // Each bind that meets this condition posts another DelayedAction 500 ms later, because
    // pendingUpdate is not cleared here.
    if (pendingUpdate && purchased) {
      MainThread.handler.postDelayed(DelayedAction(scene, 10, this), 500L)
    }
  }

  override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, obj: Any?) {
    when (msg) {
      R.id.msg_settings_fp_update               -> {
        if (arg1 == 1) pendingUpdate = true
        // coalesce consecutive update messages
        handler.removeCallbacks(refreshTask)
        // For example, three messages 100 ms apart lead to one refresh, 250 ms after the last one.
        handler.postDelayed(refreshTask, 250L)
      }
    }
  }


  override fun onActivityStart() { }

  override fun onActivityResume() { }

  override fun onActivityStop() { }

  override fun onActivityDestroy() { }

  override fun onDetach() {
    if (bus != MsgBus.EMPTY) {
      bus.unsubscribe(this)
      bus = MsgBus.EMPTY
    }
    // Drops queued refreshTask posts so no refresh runs after detach. Posts made on
    // MainThread.handler are not affected.
    handler.removeCallbacksAndMessages(null)
  }


  /**
   * Copies PurchaseState into the fields and picks the first matching case: not available with no
   * price, no price and not included, included, purchased, or priced. It stores the result in
   * summary and rebuilds the long description when not compact.
   */
  private fun updateSummary() {
    val price = PurchaseState.price
    included = PurchaseState.included
    showExtendedInfo = PurchaseState.discounted
    purchasePending = PurchaseState.pending
    // purchaseDone is true only for state 4.
    purchaseDone = PurchaseState.state == 4
    purchased = PurchaseState.purchased
    // Purchase is available only when versionCode is 229 or above.
    available = AppInfo.info.versionCode >= 229

    val context = context
    val discounted = PurchaseState.discounted
    val pakCount = PurchaseState.pakCount
    val unlockerPurchaseDetected = PurchaseState.unlockerPurchaseDetected
    val fpPurchaseDetected = PurchaseState.fpPurchaseDetected
    val includedWithFullVersion = PurchaseState.includedWithFullVersion
    val showThumb = !included
    val sb = SpannableBuilder()
    var text: Spannable? = sb

    if (price == null && !available) {
      sb.append(context.getString(R.string.not_available_in_trial))
      if (compact) {
        val start = sb.length
        sb.append("\n")
        // In compact mode a line with a settings link is added. The 1.25x size span covers both
        // the newline and the link.
        sb.appendWithSpan(context.getString(R.string.buy_poweramp_full_version), SettingsLink("settings/buy_methods"))
        sb.setSpan(RelativeSizeSpan(1.25f), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    } else if (price == null && !included) {
      // A null summary makes onBindView disable the button and show progress until a price
      // arrives.
      text = null
    } else if (included) {
      // The pak count is joined with "#" by concatNumber before being put into the string.
      sb.appendWithSpan(context.getString(R.string.pak_s_included, StringUtils.concatNumber("#", pakCount)), RelativeSizeSpan(1.5f))
      if (unlockerPurchaseDetected) {
        sb.append("\n")
        if (showThumb) sb.append("\ud83d\udc4d ")
        sb.append(context.getString(R.string.recent_unlocker_purchase_detected))
      } else if (fpPurchaseDetected) {
        sb.append("\n")
        if (showThumb) sb.append("\ud83d\udc4d ")
        sb.append(context.getString(R.string.recent_fp_purchase_detected))
      } else if (includedWithFullVersion) {
        sb.append("\n")
        if (showThumb) sb.append("\ud83d\udc4d ")
        sb.append(context.getString(R.string.included_with_full_version))
      }
    } else if (purchased) {
      sb.appendWithSpan(context.getString(R.string.pak_purchased), RelativeSizeSpan(1.5f))
    } else {
      // price is non-null here: a missing price is only let through when included
      if (discounted) {
        // The order of price, colon and label is reversed for RTL layouts.
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
          sb.appendWithSpan(price!!, RelativeSizeSpan(1.5f))
          sb.append(" ").append(":")
          sb.append(context.getString(R.string.discount_price))
        } else {
          sb.append(context.getString(R.string.discount_price))
          sb.append(":").append(" ")
          sb.appendWithSpan(price!!, RelativeSizeSpan(1.5f))
        }
        if (unlockerPurchaseDetected && !purchasePending) {
          sb.append("\n")
          if (showThumb) sb.append("\ud83d\udc4d ")
          sb.append(context.getString(R.string.recent_unlocker_purchase_detected))
        }
      } else {
        // Without a discount the plain price is shown. The one-time purchase note is left out
        // while a purchase is pending.
        sb.append(price)
        sb.append("\n")
        if (!purchasePending) {
          sb.append(context.getString(R.string.one_time_purchase))
        }
      }
      // A pending purchase adds a notice and a link to the restore purchase setting.
      if (purchasePending) {
        sb.append("\n").append(context.getString(R.string.purchase_is_pending)).append("\n")
        sb.appendWithSpan(context.getString(R.string.try_restore_purchase), SettingsLink("settings/feature_packages#restore_purchase"))
      }
    }

    summary = text
    notifyChanged()

    // When not compact, a bulleted list is built and set as the preference summary. This is
    // separate from the price text kept in the summary field.
    if (!compact) {
      val showExtendedInfo = showExtendedInfo
      val b = SpannableBuilder()
      val info = SpannableBuilder()
      // 15 sp is converted to pixels. With a scaled density of 2.0 that is 30 px, and
      // LeadingMarginSpan.Standard(0, margin) indents wrapped lines by that amount past the
      // bullet.
      val margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15.0f, context.resources.displayMetrics))
      val bullet = "\u25cf   "
      val fp = FeatureFlags.fp

      info.appendWithSpan(SpannableBuilder().append(bullet).append(FeatureFlags.getString(context, R.string.fp1_line1, fp)),
          LeadingMarginSpan.Standard(0, margin))
      info.append("\n\n")
      info.appendWithSpan(SpannableBuilder().append(bullet).append(FeatureFlags.getString(context, R.string.fp1_line3, fp)),
          LeadingMarginSpan.Standard(0, margin))
      info.append("\n\n")
      info.appendWithSpan(SpannableBuilder().append(bullet).append(FeatureFlags.getString(context, R.string.fp1_line4, fp)),
          LeadingMarginSpan.Standard(0, margin))
      // A fourth bullet appears only for a discounted pak. When fp is set, it uses a different
      // marker than the other bullets.
      if (showExtendedInfo) {
        info.append("\n\n")
        info.appendWithSpan(SpannableBuilder().append(if (fp) "\ud83d\udd25 " else bullet).append(FeatureFlags.getString(context, R.string.fp1_line5, fp)),
            LeadingMarginSpan.Standard(0, margin))
      }
      b.append(info)

      setSummary(b)
    }

    notifyChanged()
  }

  companion object

}
