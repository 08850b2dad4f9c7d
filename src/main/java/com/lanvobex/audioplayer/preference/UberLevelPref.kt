/*
 * Settings preference whose summary shows the purchased badge count, with the count drawn larger
 * as it grows. Attaching subscribes to the settings bus and builds the first summary. Each
 * settings update marks a pending animation and schedules updateSummary after 100 ms. The next
 * onBindView consumes that mark and posts a scale reset on the bound view. When the preference is
 * marked clickable in XML, a click opens the details fragment.
 */
package com.lanvobex.audioplayer.preference

import common.AppController
import common.PurchaseState
import common.SpanBuilder
import common.UiExecutors
import android.content.Context
import android.graphics.Typeface
import android.preference.Preference
import android.preference.PreferenceManager
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import com.lanvobex.equalizer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import kotlin.math.MathKt
import kotlin.text.StringsKt

class UberLevelPref @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RawTextPreference(context, attrs, true), MsgBus.MsgBusSubscriber {
  private val handler = UiExecutors.main
  private val animateTask = Runnable { updateSummary() }
  /**
   * Read from android:clickable in XML, defaulting to false. It also decides whether the details
   * hint line is shown.
   */
  private val clickable: Boolean

  private var pendingAnimation = false

  init {

    val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.clickable))
    clickable = a.getBoolean(0, false)
    a.recycle()
  }

  private fun animateScaleReset(view: View, interpolator: Interpolator) {
    // Skips detached views. It cancels any running animation and clears its listener before
    // scaling back to 1 over 250 ms.
    if (view.isAttachedToWindow) {
      view.animate().cancel()
      view.animate().setListener(null)
      view.animate().setDuration(250).scaleX(1f).scaleY(1f).start()
    }
  }

  override fun onActivityStart() {
  }

  override fun onActivityResume() {
  }

  override fun onActivityStop() {
  }

  override fun unsubscribeBus() {
    // Drops this class's own subscription whatever busEnabled is, so the base call that follows
    // finds an empty bus.
    if (bus != MsgBus.EMPTY) {
      bus.unsubscribe(this)
      bus = MsgBus.EMPTY
    }
    handler.handler.removeCallbacks(animateTask)
    super.unsubscribeBus()
  }

  override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
    super.onAttachedToHierarchy(preferenceManager)
    if (clickable) {
      onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
        AppController.instance.openFragment((context as FragWork).fragHost(), SettingsDetailsFrag::class.java)
        true
      }
    }
  }

  override fun onBindView(view: View) { // Animated view addition
    super.onBindView(view)

    // The flag is consumed once, so only the first rebind after a bus update animates.
    if (pendingAnimation) {
      pendingAnimation = false

      val lay = view as ViewGroup
      val interpolator = DecelerateInterpolator(1f)

      UiExecutors.main.postDelayed(Runnable { animateScaleReset(lay, interpolator) }, 250)
    }
  }

  override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, o: Any?) {
    when (what) {
      R.id.msg_settings_fp_update -> {
        pendingAnimation = true

        // A newer update cancels the pending refresh and restarts the 100 ms wait.
        handler.handler.removeCallbacks(animateTask)
        handler.postDelayed(animateTask, 100)
      }
    }
  }

  override fun attachToBus() {
    super.attachToBus()

    // Subscribes here if the base call left the bus empty, so the preference listens once it is
    // attached.
    if (bus == MsgBus.EMPTY) {
      bus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
      bus.subscribe(this)
    }

    updateSummary()
  }

  fun updateSummary() {
    val summary = SpanBuilder()

    var suffix: String
    if (PurchaseState.badgeCount() > 0) {
      summary.add("x")
      summary.add(PurchaseState.badgeCount().toString())
    } else {
      summary.add("0")
    }

    // With 0 badges the suffix is "0", and with 3 it is "x3". From 50 badges a line break is put
    // in front below, as in a line break followed by "x60".
    suffix = if (PurchaseState.badgeCount() > 0) "x" + PurchaseState.badgeCount() else "0"

    val postfix = if (PurchaseState.badgeCount() >= 50) "\n" else ""
    suffix = postfix + suffix

    val baseString = AUtils.formatString(context, R.string.uberpatron_badges_purchased_s, suffix)
    val sb = SpanBuilder(baseString)

    if (PurchaseState.badgeCount() >= 2) {
      val userBadgesMultiplier = 0.1f

      val level = PurchaseState.badgeCount()

      // At level 10 the argument is 2. One is added to the MathKt.В result to give the span's
      // relative size.
      val size = MathKt.В(level * userBadgesMultiplier + 1f) + 1f

      val ix = StringsKt.H(sb, suffix)
      val len = suffix.length

      // The span is set only when ix is not -1 and the suffix fits inside sb. It starts after the
      // line break, so only the count text grows.
      if (ix != -1 && ix + len <= sb.length) {
        sb.setSpan(RelativeSizeSpan(size), ix + postfix.length, ix + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }

    // Bold covers the formatted text only. The details hint is appended afterward and stays
    // regular weight.
    sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    if (clickable) {
      sb.add("\n")
      sb.add(context.getString(R.string.pref_press_here_for_details))
    }

    setSummary(sb)
  }

  companion object {
    @JvmField
    val defaultValue = 0
  }
}
