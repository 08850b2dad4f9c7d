/*
 * Base for purchase cards drawn with the preference_feature_pak layout. Subclasses compute state
 * in update(), and onBindView applies it to the title, summary, buy button, price text and
 * spinner, then hands the views to configureLayout. compact and hasRestore come from XML
 * attributes; compact hides the title, summary, info and close buttons and tightens the margins.
 * On attach the card either removes itself when shouldHide() is true or refreshes requestInfo and
 * runs update(). Detach cancels everything queued on the card's own handler.
 */
package com.lanvobex.audioplayer.preference

import common.FastLayoutParams
import common.MainHandler
import common.PrefInfo
import common.SpanBuilder
import common.Styleables
import common.log

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.base.BusActionButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.ProgressBar

/**
 * requestInfo is shared with subclasses, which read it in update() and configureLayout.
 */
abstract class BuyPrefBase(context: Context, attrs: AttributeSet?, val requestInfo: PrefInfo) : RawTextPreference(context, attrs, true), MsgBus.MsgBusSubscriber {

  /**
   * Set by subclasses; onBindView consumes it with a delayed update, but only when isNewApi is
   * set.
   */
  var pendingUpdate: Boolean = false

  /**
   * Text for the price line, shown unless hasFailed is set.
   */
  var summaryText: SpanBuilder? = null
  var isNewApi = false
  var buttonLabel: CharSequence? = null
  var isTrial = false
  var hasNoLink = false
  var hasFailed = false

  val compact: Boolean
  val hasRestore: Boolean

  /**
   * Main-thread handler that subclasses use to debounce updateRunnable; onDetached clears it.
   */
  val handler = Handler(Looper.getMainLooper())
  val updateRunnable = Runnable {
    update()
  }

  init {
    hasCustomView = true
    setLayoutResource(R.layout.preference_feature_pak)

    val a = context.obtainStyledAttributes(attrs, Styleables.BuyPrefBase)

    // Both flags default to false when the attributes are missing.
    compact = a.getBoolean(0, false)
    hasRestore = a.getBoolean(1, false)
    a.recycle()

    isRecycleEnabled = true
  }

  final override fun onAttachedToHierarchy() {
    // This would hide the entry
    if ( shouldHide() ) {
      parentGroup?.removePreference(this)
      return
    }

    super.onAttachedToHierarchy()

    // requestInfo is refreshed before update() reads it.
    requestInfo.refresh()

    // Do initial layout binding
    //
    update()
  }

  abstract fun update()

  abstract fun shouldHide(): Boolean

  @Suppress("DEPRECATION")
  final override fun onDetached() {
    // A null token removes every pending callback and message, including a debounced update.
    handler.removeCallbacksAndMessages(null)
    super.onDetached()
  }

  override fun onActivityStart() {
  }

  override fun onActivityResume() {
  }

  override fun onActivityStop() {
  }

  abstract fun isBuyEnabled(): Boolean
  abstract fun isBuyVisible(): Boolean
  /**
   * Default: show the spinner while there is no link and no failure.
   */
  open fun isPriceLoading() = !hasFailed && hasNoLink

  final override fun onBindView(view: View) {

    if ( view !is FastLayout ) { // Not normal for this class
      log("BuyPrefBase", "BAD view=$view")
      super.onBindView(view)
      return
    }

    // Also passed to configureLayout as its flags argument.
    val visibility = if ( compact ) View.GONE else View.VISIBLE

    val title = (view.findChild(android.R.id.title) as TextView).apply {
      includeFontPadding = false
      setVisibility(visibility)
    }

    val summary = (view.findChild(android.R.id.summary) as TextView).apply {
      setVisibility(visibility)
    }

    val infoButton = (view.findChild(R.id.info_button) as BusActionButton).apply {
      setVisibility(visibility)
    }

    val closeButton = (view.findChild(R.id.close_button) as BusActionButton).apply {
      setVisibility(visibility)
    }

    super.onBindView(view)

    val buyButton = view.findChild(R.id.buy_pak_button) as BusActionButton
    buyButton.let { b ->
      val layoutParams = b.layoutParams as FastLayoutParams
      layoutParams.position = 1
      layoutParams.bottomMargin = if ( compact ) getDp(4) else getDp(8)
      layoutParams.leftMargin = if ( compact ) getDp(16) else getDp(8)
      layoutParams.rightMargin = if ( compact ) getDp(16) else getDp(8)
      // Only mode 0 is replaced with -1; other modes are kept.
      if ( b.mode == 0 ) {
        b.mode = -1
      }
      b.setLabel(buttonLabel)
      // Padding is given as left, top, right, bottom, with compact and full values for each side.
      b.setPadding(if ( compact ) getDp(8) else getDp(10), if ( compact ) getDp(16) else getDp(14), if ( compact ) getDp(24) else getDp(20), if ( compact ) getDp(16) else getDp(14))
      b.cornerRadius = getDp(20)
      b.setEnabled(isBuyEnabled())
      b.setVisibility(if ( isBuyVisible() ) View.VISIBLE else View.GONE)
    }

    val price = view.findChild(R.id.price) as TextView
    price.let { t ->
      val layoutParams = t.layoutParams as FastLayoutParams
      layoutParams.position = 1
      layoutParams.bottomMargin = getDp(if ( compact ) 4 else 12)
      t.gravity = Gravity.CENTER_HORIZONTAL
      // On failure the line shows the requestInfo error text, or the generic failed string when
      // that text is null or empty.
      t.text = if ( hasFailed ) {
        requestInfo.errorText.let { error ->
          if ( !error.isNullOrEmpty() ) error else context.getString(R.string.failed)
        }
      } else {
        summaryText
      }
      // Needed so taps on LinkSpan parts of summaryText work.
      t.movementMethod = LinkMovementMethod.getInstance()
    }

    (view.findChild(R.id.price_progress) as ProgressBar).let { b ->
      if ( isPriceLoading() ) {
        val params = b.layoutParams as FastLayoutParams
        params.position = 1
        b.visibility = View.VISIBLE
      } else {
        b.visibility = View.GONE
      }
    }

    // Runs last, so subclass settings override the defaults set above.
    configureLayout(view, visibility, title, summary, closeButton, buyButton, infoButton, price)

    // Process a pending update shortly after binding
    //
    if ( pendingUpdate && isNewApi ) {
      MainHandler.instance.postDelayed({
        pendingUpdate = false
        update()

      }, 500)
    }
  }

  abstract fun configureLayout(
    layout: FastLayout, flags: Int, title: TextView, summary: TextView,
    closeButton: BusActionButton, buyButton: BusActionButton, infoButton: BusActionButton, priceTextView: TextView)

  companion object {
    const val DEFAULT_FLAGS = 0
  }
}
