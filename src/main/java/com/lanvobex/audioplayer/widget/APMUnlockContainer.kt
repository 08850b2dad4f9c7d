/*
 * Backs a restore-purchase form with an e-mail field and a code field, and wires it into the
 * dialog's buttons. On attach it subscribes to the GUI and app buses, fills the e-mail from saved
 * prefs and sets up the buttons; on detach it unsubscribes. Pressing the first button checks both
 * fields with the two shared matchers and marks each bad field with a close icon. If both pass, it
 * saves the normalised e-mail and calls the native release and unlock routines while holding a
 * lock on the Sync class. Bus messages bring back the account chooser's result and store errors,
 * which are shown as a status with a help link.
 */
package com.lanvobex.audioplayer.widget

import common.ClickHandler
import common.HtmlHelper
import common.LocaleHelper
import common.Prefs
import common.SpanBuilder
import common.Texts
import common.UnlockClickListener
import common.UnlockState
import common.UnlockTextWatcher

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.lanvobex.audioplayer.Sync
import com.lanvobex.equalizer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.app.ActivityResult
import com.lanvobex.widget.base.DialogBehavior
import com.lanvobex.widget.base.EditText
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastLayout

import java.util.Locale
import java.util.regex.Pattern

public class APMUnlockContainer(context: Context, attrs: AttributeSet) :
    FastLayout(context, attrs),
    ClickHandler,
    MsgBus.MsgBusSubscriber {
  /**
   * Both buses start as NO_OP so an attach can tell whether a real bus is already subscribed, and
   * a detach resets them so a later attach subscribes again.
   */
  var guiBus: MsgBus = MsgBus.NO_OP
  var appBus: MsgBus = MsgBus.NO_OP

  var dialogBehavior: DialogBehavior? = null

  var line1EditText: EditText? = null
  var line2EditText: EditText? = null

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // The identity check keeps a repeated attach from subscribing a second time to a bus it
    // already holds.
    if (guiBus === MsgBus.NO_OP) guiBus = MsgBus.MsgBusHelper.fromContextOrNoop(context, R.id.bus_gui).subscribe(this)
    if (appBus === MsgBus.NO_OP) appBus = MsgBus.MsgBusHelper.fromContextOrNoop(context, R.id.bus_app).subscribe(this)

    // Setup
    val db = DialogBehavior.fromContext(context)
    dialogBehavior = db
    val activity = db.activity
    val title = activity.getString(R.string.pref_restore_purchase)
    db.title = title
    // The activity title is changed only in modes 0 and 1; in other modes only the dialog title is
    // set.
    if (db.mode == 0 || db.mode == 1) activity.setTitle(title)

    line1EditText = findViewById<EditText>(R.id.line1)
    line2EditText = findViewById<EditText>(R.id.line2)

    // line1
    line1EditText?.setText(Prefs.unlockEmail.value ?: "")
    // The watchers get index 0 for the e-mail line and 1 for the code line.
    line1EditText?.addTextChangedListener(
        UnlockTextWatcher(this, 0)
    )
    // line2
    line2EditText?.addTextChangedListener(
        UnlockTextWatcher(this, 1)
    )

    // buttons
    dialogBehavior?.activity?.findViewById<FastButton>(R.id.button1)!!.let { b ->
      b.setVisibility(View.VISIBLE)
      b.setTextResource(R.string.pref_restore_purchase)
      // The listeners get index 0 for the restore button and 1 for the support button.
      b.setOnClickListener(UnlockClickListener(this, 0))
    }
    dialogBehavior?.activity?.findViewById<FastButton>(R.id.button2)!!.let { b ->
      b.setVisibility(View.VISIBLE)
      b.setTextResource(R.string.get_support)
      b.setOnClickListener(UnlockClickListener(this, 1))
    }
    // The third dialog button is hidden, so the form shows only two.
    dialogBehavior?.activity?.findViewById<FastButton>(R.id.button3)!!.let { b ->
      b.setVisibility(View.GONE)
    }
  }

  /**
   * Branches on the view id and returns 2 in every case, including ids it does not handle.
   */
  override fun onClick(v: View): Int {
    val id = v.id

    if (id == R.id.account_button) {
      // Let the user pick an account to fill in the e-mail
      val intent = AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null)
      // Request code 2 is what onBusMsg checks when the chooser's result comes back over the app
      // bus; if no Activity is found from the context, nothing is launched.
      val activity = AUtils.getContextOfType(context, Activity::class.java) as Activity?
      activity?.startActivityForResult(intent, 2)
    } else if (id == R.id.button1) {
      val emailEdit = line1EditText!!
      val emailText = emailEdit.text
      var valid = 1
      if (!emailMatcher.reset(emailText).matches()) {
        valid = 0 /*false*/
        val checkmark = findViewById<ImageView>(R.id.checkmark)
        val closeIcon = R.drawable.status_close
        checkmark.setImageResource(closeIcon)
        checkmark.setVisibility(View.VISIBLE)
      }
      val codeEdit = line2EditText!!
      // parseCode returns -1 for text that does not match, so malformed codes fail here too;
      // "01234" has five digits but parses to 1234 and is rejected. Both checks always run, so
      // both icons can show at once.
      if (parseCode(codeEdit.text) <= 9999) {
        valid = 0 /*false*/
        val checkmark2 = findViewById<ImageView>(R.id.checkmark2)
        val closeIcon = R.drawable.status_close
        checkmark2.setImageResource(closeIcon)
        checkmark2.setVisibility(View.VISIBLE)
      }
      if (valid != 0) {
        val emailInput = line1EditText!!
        val emailRaw = emailInput.text.toString()
        val codeInput = line2EditText!!
        val codeRaw = codeInput.text.toString()
        val email = emailRaw.trim().lowercase(Locale.ROOT)
        val trimmedCode = codeRaw.trim()
        // The confirmed and verified flags are cleared before the native calls, so a failed
        // attempt leaves them false.
        Prefs.unlockConfirmed.set(false)
        Prefs.unlockEmail.set(email)
        Prefs.unlockVerified.put(false)
        val parsedCode = parseCode(trimmedCode)
        val code = parsedCode.toString()
        var resultValue = 0
        try {
          val clazz = Sync::class.java
          // The native_release, native_unlock and native_close calls all run while the Sync class
          // is held as a lock; native_close(1) is called after a nonzero release and again after
          // an unlock.
          synchronized(clazz) {
            // Release the code for this e-mail, then unlock when that succeeded
            Sync.loadLibrary("aRe")
            val release = Sync.native_release(email, code, 1)
            if (release != 0) Sync.native_close(1)
            // resultValue becomes whatever native_unlock returns, and that only happens when
            // release returned 0.
            resultValue = 0
            if (release == 0) {
              resultValue = Sync.native_unlock(-1)
              Sync.native_close(1)
            }
          }
        } catch (t: Exception) {
          Log.e("APMUnlockContainer", "", t)
        }
        // Only a result of 1 posts the settings update and shows the pending message; any other
        // value, including the 0 left after an exception, closes the dialog.
        if (resultValue == 1) {
          UnlockState.changed = true
          MsgBus.MsgBusHelper.fromContextOrNoop(context, R.id.bus_settings).post(R.id.msg_settings_fp_update, 0, 0, null)
          val db = dialogBehavior
          db?.showMessage(db.activity.getString(R.string.l_pending_iap))
        } else {
          dialogBehavior?.close(false, true)
        }
      }
    } else if (id == R.id.button2) {
      // Get support button
      AUtils.openUrl(context, "https://forum.support.example/kb/" + LocaleHelper.getLanguage(context) + "/purchase/")
    }
    return 2
  }

  /**
   * Returns the five to eight leading digits as an int, so " 1234567-2-x " gives 1234567; any text
   * that does not match gives -1. On a match the group is never empty, and eight digits always fit
   * in an Int.
   */
  fun parseCode(seq: CharSequence): Int {
    val matcher = codeMatcher
    matcher.reset(seq)
    return if (matcher.matches()) {
      if (matcher.groupCount() <= 0) return -1 // not found 'code'
      try {
        val group = matcher.group(1)
        group?.takeIf { it.isNotEmpty() }?.toInt(radix = 10) ?: 0
      } catch (ignore: Exception) {
        -1
      }
    } else {
      -1
    }
  }

  /**
   * Both buses are unsubscribed and reset before the superclass detach runs.
   */
  override fun onDetachedFromWindow() {
    if (guiBus !== MsgBus.NO_OP) guiBus.unsubscribe(this)
    guiBus = MsgBus.NO_OP
    if (appBus !== MsgBus.NO_OP) appBus.unsubscribe(this)
    appBus = MsgBus.NO_OP
    super.onDetachedFromWindow()
  }

  /**
   * Handles the activity-result and store-exception messages; any other message is ignored.
   */
  override fun onBusMsg(bus: MsgBus?, what: Int, arg1: Int, arg2: Int, obj: kotlin.Any?) {
    when (what) {
      R.id.msg_activity_on_result -> {
        if (obj is ActivityResult) {
          if (obj.request == 2) {
            // Only request 2 from this container's own activity is used. On success the chosen
            // account name fills the e-mail line and the method returns; otherwise, or if setting
            // the text throws, the line is cleared.
            if (obj.activity == AUtils.getContextOfType(context, Activity::class.java)) {
              if (obj.result == Activity.RESULT_OK && obj.data != null) {
                // Account chooser dialog result
                try {
                  val line1 = line1EditText
                  if (line1 != null) line1.setText(obj.data?.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME))
                  return
                } catch (t: Throwable) {
                  Log.e("APMUnlockContainer", "", t)
                }
              }
              line1EditText?.setText("")
            }
          }
        }
      } // MsgBus.msg_activity_on_result
      R.id.msg_unlock_store_exception -> {
        if (obj is Bundle) {
          val bundle = obj
          val store = bundle.getInt("store")
          // Only store 2 is handled. When the saved build value is 229 or more the dialog just
          // closes; below that, the bundle's error text is shown if it is not empty.
          if (store == 2) {
            val build = Prefs.buildVersion
            val type = build.value
            val maybeRestored = if (type >= 229) {
              dialogBehavior?.close(false, true)
              return
            } else {
              bundle.getString("error")
            }
            if (!maybeRestored.isNullOrEmpty()) {
              val editableSb = SpanBuilder()
              editableSb.append(maybeRestored)
              editableSb.append("\n")
              val link: String
              // An error containing NO_MORE_ACTIVATIONS_LEFT links to the cmd_contact_us target;
              // any other error links to cmd_license_error_search.
              if (maybeRestored.contains("NO_MORE_ACTIVATIONS_LEFT")) {
                link = Texts.concat("<a href='msg/bus_app_cmd/cmd_contact_us'>",
                    context.getString(R.string.contact_us),
                    "</a>")
              } else {
                link = Texts.concat("<a href='msg/bus_app_cmd/cmd_license_error_search'>",
                    context.getString(R.string.get_support),
                    "</a>")
              }

              val s = HtmlHelper.fromHtml(context, link, 0, null, null)
              // The link is added after the error text and a newline, drawn at 1.2 times the
              // normal text size.
              val span = RelativeSizeSpan(1.2f)
              editableSb.appendWithSpan(s, span)
              dialogBehavior?.showStatus(R.drawable.fail_alt_48dp, context.getString(R.string.failed_restore_purchase), editableSb, false, 0)
            }
          }
        }
      } // MsgBus.msg_unlock_store_exception
      else -> {
      }
    }
  }

  /**
   * Each matcher is built once per instance and reset on every use rather than compiled again.
   */
  val emailMatcher = Pattern.compile("^[^@]+@[^@]+?\\.[^@]{2,}?$", 0).matcher("")
  val codeMatcher = Pattern.compile("^\\s*(\\d{5,8})(?:-\\d+-\\w+)?\\s*$", 0).matcher("")

  companion object {
    const val DEFAULT = 0
  }

}
