/*
 * Shows the feature pack offer card and builds its text from the PurchaseInfo held in requestInfo.
 * configureLayout wires the buy, close and info buttons to bus commands, and onBusMsg routes the
 * close command to handleClose. update() copies purchase state into fields, builds summaryText,
 * and in full mode builds a bulleted description. isBuyEnabled, isBuyVisible and shouldHide answer
 * from those fields, so they only reflect current state after update() has run. Fast bursts of
 * update messages are merged through handler and updateRunnable, and a dismissal is kept in bit 1
 * of AnimationSettings.featurePackFlags.
 */
package com.lanvobex.audioplayer.preference;

import core.PrefHostImpl;
import core.PrefHostOwner;
import core.PrefHost;
import core.FeatureStatus;
import core.PrefLayouts;
import core.PrefText;
import core.ColorPrefs;
import core.RunnableHolder;
import core.Text;
import core.TextFormats;
import core.LinkSpan;
import core.AnimationSettings;
import core.PurchaseInfo;
import core.SpanBuilder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.BusActionBehavior;
import com.lanvobex.widget.base.BusActionButton;
import com.lanvobex.widget.base.FastLayout;

public final class FeaturePackPref extends BuyPrefBase{
  public boolean featurePackIncluded;  // Feature pack included in full upgrade?
  public boolean hasDiscount;          // Discount offer or not
  /**
   * True when FeatureStatus.current.version is 229 or higher. Set in update() and read by
   * isBuyEnabled.
   */
  public boolean billingSupported;
  
  public FeaturePackPref(final Context context, final AttributeSet attrs){
    super(context, attrs, PrefLayouts.DEFAULT);
    
    if(!compact){ // compact mode shows no title
      setTitle(PrefText.text(context, R.string.intro_feat_paks, true));
    }
    
    buttonLabel = Text.join("", PrefText.text(context, R.string.buy_feature_pak_1, true));
  }
  

  /**
   * Only sets button behaviour; the text is filled later by update(). The buy button posts the
   * restore command with argument "fp". The info button carries a settings path that opens the
   * feature packages page without a back stack entry.
   */
  @Override public final void configureLayout(final FastLayout fl, final int boxId,
                                           final TextView summaryTV, final TextView buyPriceTV, final BusActionButton closeBAB, final BusActionButton buyBAB, final BusActionButton infoBAB, final TextView infoTV){
    summaryTV.setIncludeFontPadding(false);
    
    buyBAB.setIconDrawable(getContext().getDrawable(R.drawable.gplay_icon_24dp));
    final BusActionBehavior behavior = buyBAB.actionBehavior;
    behavior.msgId = 252510536;
    behavior.cmdId = R.id.cmd_settings_feature_pak_restore;
    behavior.cmdArg = "fp";
    
    // onBusMsg handles this command id by calling handleClose.
    closeBAB.actionBehavior.cmdId = R.id.cmd_settings_feature_pak_close;
    
    infoBAB.actionBehavior.cmdArg = "settings/feature_packages?no_backstack=1";
  }
  
  /**
   * The dismissal is stored in the flag so that shouldHide keeps the card hidden later, whenever
   * hasRestore is set.
   */
  public final void handleClose(){
    // Uses OR so the other bits of featurePackFlags are kept.
    AnimationSettings.featurePackFlags.set(AnimationSettings.featurePackFlags.value | 1); // dismissed by the user
    AnimationSettings.featurePackPromo.setValue(false);
    
    final Activity activity = AUtils.findActivity(getContext());
    // The host is found only when the activity implements PrefHostOwner. If there is no host, the
    // flags are still saved but the card is not removed right away.
    final PrefHost host = (activity instanceof PrefHostOwner)? ((PrefHostOwner) activity).getPrefHost() : null;
    if(host != null) ((PrefHostImpl) host).dismiss(this);
  }
  

  @Override public void onActivityResume(){
  }

  @Override public void onActivityStop(){
  }

  @Override public void onActivityStart(){
  }
  
  @Override public void onBusMsg(final MsgBus bus, final int msg, final int arg1, final int arg2, final Object obj){
    if(msg == R.id.msg_settings_fp_update){
      // Only bit 1 of arg1 sets pendingUpdate, and this method never clears it.
      if((arg1 & 1) != 0){
        pendingUpdate = true;
      }
      
      final Handler handler = this.handler;
      final RunnableHolder updateRunnable = this.updateRunnable;
      
      // Removing the callback before posting again restarts the 100 ms delay. For example, three
      // messages 30 ms apart lead to one run of updateRunnable, 100 ms after the last message.
      handler.removeCallbacks(updateRunnable); // combine events
      handler.postDelayed(updateRunnable, 100L);
    } else if(msg == R.id.cmd_settings_feature_pak_close){
      handleClose();
    }
  }
  
  /**
   * Fields are copied from requestInfo first, because the text building below and the isBuy
   * queries both read them.
   */
  @Override public final void update(){
    final PurchaseInfo requestInfo = this.requestInfo;
    
    featurePackIncluded = requestInfo.featurePackIncluded;
    hasDiscount = requestInfo.hasDiscount;
    isTrial = requestInfo.purchasePending;
    // Only status code 4 counts as failed; isBuyEnabled then turns off the buy button.
    hasFailed = (requestInfo.status == 4);
    isNewApi = requestInfo.justPurchased;
    
    billingSupported = FeatureStatus.current.version >= 229;    
    // A null price means no price is loaded yet. The same string is used below as the price text.
    hasNoLink = requestInfo.price == null;
    
    final Context context = getContext();
    
    final String buyLink = requestInfo.price;
    final boolean billingSupported = this.billingSupported;
    final boolean hasDiscount = requestInfo.hasDiscount;
    final boolean isNewApi = this.isNewApi;
    final boolean featurePackIncluded = this.featurePackIncluded;
    final int purchaseId = requestInfo.packNumber;
    final boolean unlockerPurchase = requestInfo.unlockerPurchase;
    final boolean fullPurchase = requestInfo.fpPurchase;
    final boolean otherDevicePurchase = requestInfo.includedWithFullVersion;
    final boolean isTrial = this.isTrial;

    SpanBuilder summary = new SpanBuilder();
    final ColorPrefs cps = PrefText.colorPrefs;
    final boolean compact = this.compact;
    
    // When billing is supported, the order of precedence is: pack included, then just purchased,
    // then price offer. When billing is not supported, a trial notice is shown instead. If there
    // is neither a price nor an included pack, summaryText is left null.
    if(billingSupported && (buyLink != null || featurePackIncluded)){ // price loaded or pack already included
      if(featurePackIncluded){
        // The pack number is formatted with the "#" pattern, so pack 3 becomes "3", and the line
        // is shown at 1.5x size.
        summary.appendWithSpan(context.getString(R.string.pak_s_included, TextFormats.format(purchaseId, "#")), new RelativeSizeSpan(1.5f));
        
        // Only the first matching purchase source is added, checked in the order unlocker, full
        // purchase, other device.
        if(unlockerPurchase){
          summary.appendText("\n");
          if(!featurePackIncluded) summary.appendText("\uD83D\uDC4D ");
          summary.appendText(context.getString(R.string.recent_unlocker_purchase_detected));
        } else if(fullPurchase){
          summary.appendText("\n");
          if(!featurePackIncluded) summary.appendText("\uD83D\uDC4D "); // thumbs up
          summary.appendText(context.getString(R.string.recent_fp_purchase_detected));
        } else if(otherDevicePurchase){
          summary.appendText("\n");
          if(!featurePackIncluded) summary.appendText("\uD83D\uDC4D "); // thumbs up
          summary.appendText(context.getString(R.string.included_with_full_version));
        }
      } else if(isNewApi){
        summary.appendWithSpan(context.getString(R.string.pak_purchased), new RelativeSizeSpan(1.5f));
        summary.appendText("\n");
        summary.appendText(context.getString(R.string.thanks_for_purchase));
      } else {
        if(hasDiscount){
          // In right-to-left layouts the parts are added in reverse order: price, space, colon,
          // then label.
          if(context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
            summary.appendWithSpan(buyLink, new RelativeSizeSpan(1.5f));
            summary.appendText(" ");
            summary.appendText(":");
            summary.appendText(context.getString(R.string.discount_price));
          } else {
            summary.appendText(context.getString(R.string.discount_price));
            summary.appendText(":");
            summary.appendText(" ");
            summary.appendWithSpan(buyLink, new RelativeSizeSpan(1.5f));
          }
          
          // The unlocker note is left out while a purchase is pending.
          if(unlockerPurchase && !isTrial){
            summary.appendText("\n");
            if(!featurePackIncluded) summary.appendText("\uD83D\uDC4D "); // thumbs up
            summary.appendText(context.getString(R.string.recent_unlocker_purchase_detected));
          }
        } else {
          summary.appendText(buyLink);
          summary.appendText("\n");
          // When a purchase is pending, the one-time-purchase line is skipped because the pending
          // note follows.
          if(!isTrial) summary.appendText(context.getString(R.string.one_time_purchase));
        }
        
        if(isTrial){
          summary.appendText("\n");
          summary.appendText(context.getString(R.string.purchase_is_pending));
          summary.appendText("\n");
          // The link points to the restore section of the feature packages settings page.
          summary.appendWithSpan(context.getString(R.string.try_restore_purchase), new LinkSpan("settings/feature_packages#restore_purchase"));
        }
      }
    } else if (!billingSupported){ // billing not supported
      summary.appendText(context.getString(R.string.not_available_in_trial));
      if(compact){
        // pos is recorded before the newline, so the 1.25x span covers both the line break and the
        // buy link text.
        final int pos = summary.length();
        summary.appendText("\n");
        summary.appendWithSpan(context.getString(R.string.buy_poweramp_full_version), new LinkSpan("settings/buy_methods"));
        summary.setSpan(new RelativeSizeSpan(1.25f), pos, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    } else { // no price yet, pack not included
      summary = null;
    }
    summaryText = summary;
    
    // Compact mode has no description. Full mode builds up to four bullet lines.
    if(!compact){
      final ColorPrefs cps1 = PrefText.colorPrefs;
      final Context context1 = getContext();
      final boolean hasDiscount1 = this.hasDiscount;
      final SpanBuilder descriptionSB = new SpanBuilder();
      // Converts 15sp to pixels using the display's scaled density. With a scaled density of 2.0,
      // this gives 30 px.
      final int lineSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, context1.getResources().getDisplayMetrics()));

      final SpanBuilder line1 = new SpanBuilder();
      line1.appendText("\u25cf   ");
      line1.appendText(context1.getString(R.string.fp1_line1));
      descriptionSB.appendWithSpan(line1, PrefText.sizedSpan(lineSize));
      descriptionSB.appendText("\n\n");

      final SpanBuilder line3 = new SpanBuilder();
      line3.appendText("\u25cf   ");
      line3.appendText(context1.getString(R.string.fp1_line3));
      descriptionSB.appendWithSpan(line3, PrefText.sizedSpan(lineSize));
      descriptionSB.appendText("\n\n");

      final SpanBuilder line4 = new SpanBuilder();
      line4.appendText("\u25cf   ");
      line4.appendText(context1.getString(R.string.fp1_line4));
      descriptionSB.appendWithSpan(line4, PrefText.sizedSpan(lineSize));

      // The extra line is added only when a discount is offered.
      if(hasDiscount1){
        descriptionSB.appendText("\n\n");
        final SpanBuilder line5 = new SpanBuilder();
        line5.appendText("\uD83D\uDD25 "); // fire
        line5.appendText(context1.getString(R.string.fp1_line5));
        descriptionSB.appendWithSpan(line5, PrefText.sizedSpan(lineSize));
      }

      setSummary(descriptionSB);
    }
    
    // Tells the preference to redraw with the new title text and summary.
    notifyChanged();
  }

  /**
   * The buy button needs billing support, a loaded price, no failed status and no pending
   * purchase. For example, a loaded price with status 4 still returns false.
   */
  @Override public final boolean isBuyEnabled(){
    if(billingSupported){
      if(!hasNoLink){ // link is there
        return (!hasFailed && !isTrial);
      }
    }
    return false;
  }

  @Override public final boolean isBuyVisible(){
    // The buy button is hidden once the pack is included or has just been purchased.
    return (!featurePackIncluded && !isNewApi);
  }

  /**
   * The card is hidden only when hasRestore is set and at least one of these holds: the user
   * dismissed it, the version is below 229, or promos are disabled.
   */
  @Override public final boolean shouldHide(){
    return (hasRestore && 
         ((AnimationSettings.featurePackFlags.value & 1) != 0 || FeatureStatus.current.version < 229 || AnimationSettings.promoDisabled.value)); // dismissed by the user or billing not supported
  }

  @Override public final boolean isPriceLoading(){
    // The loading state is suppressed for an included pack, since no price has to be shown.
    return (super.isPriceLoading() && !featurePackIncluded);
  }
}
