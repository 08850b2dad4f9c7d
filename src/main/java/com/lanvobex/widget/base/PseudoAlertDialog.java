/*
 * Shows alert dialogs as a separate activity (AlertDialogActivity) instead of a window, and lets
 * callers change a dialog after it has appeared. Builder stores the options as extras on one
 * Intent and takes a unique serial from the static counter. Objects that don't go into the Intent
 * (a Drawable icon, a View, the original Spanned message or hint) are held in static weak maps
 * keyed by that serial, and the listeners stay in Builder fields. show() registers the builder
 * with the host's AlertDialogSupportImpl under its serial and then starts the activity. After
 * that, each change is a numbered command tagged with R.id.cmd_alert_dialog and the serial: the
 * host side sends it through the support's commander, and code inside the dialog activity posts it
 * on the app MsgBus.
 */
package com.lanvobex.widget.base;

import common.ActivityPermissionListener;
import common.ActivityResultListener;
import common.AlertDialogHost;
import common.AlertDialogSupport;
import common.DialogLaunchHelper;
import common.MultiChoiceItems;
import common.ProgressButtonInfo;
import common.ToastInfo;
import common.WeakSerialMap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.PseudoAlertDialogAPI;

import java.lang.ref.WeakReference;

public class PseudoAlertDialog implements PseudoAlertDialogAPI {
	
	/**
	 * Side tables for values that stay outside the Intent, all keyed by Builder.mSerial. Entries
	 * hold only weak references, so a value the caller stops referencing can be collected before
	 * the dialog activity reads it.
	 */
	public static final WeakSerialMap iconRefs = new WeakSerialMap();
	public static final WeakSerialMap viewRefs = new WeakSerialMap();
	public static final WeakSerialMap spannedMessageRefs = new WeakSerialMap();
	public static final WeakSerialMap spannedMessageHintRefs = new WeakSerialMap();
	/**
	 * Each Builder takes the current value and increments it, so serials start at 1 and each
	 * builder in the process gets a distinct one.
	 */
	public static int serialCounter = 1;
		
	/**
	 * A null context fails both instanceof tests, so this returns false for null.
	 */
	public static boolean isCompatibleHost(Context context) {
		return (context instanceof Activity && context instanceof AlertDialogHost);
	}
	
	/**
	 * Returns the context as an Activity if it is able to host pseudo alert dialogs.
	 * @param context normally the same context passed on Builder creation    
	 * @return host activity or null if the context isn't a compatible host
	 */
	public static Activity getHostIfCompatible(Context context) {
		if (isCompatibleHost(context)) {
			return (Activity)context;
		}
		return null;
	}
	
	/**
	 * True only when the activity is the dialog activity itself, not its host.
	 */
	public static boolean isPseudoAlertDialog(Activity checkActivity) {
		return checkActivity instanceof AlertDialogActivity;
	}
	
	/**
	 * Builds a handle for code running inside a dialog activity. The returned handle reaches the
	 * dialog only through commands on the app bus carrying the activity's serial, and it keeps
	 * just a weak reference to the activity, so holding the handle doesn't keep a finished dialog
	 * alive. Returns null for any other activity.
	 */
	public static PseudoAlertDialogAPI getPseudoAlertDialog(Activity checkActivity) {
		if (isPseudoAlertDialog(checkActivity)) {
			final int serial = ((AlertDialogActivity)checkActivity).serial;
			final MsgBus bus = MsgBusHelper.fromContextOrThrow(checkActivity, R.id.bus_app);
			final WeakReference<Activity> activityRef = new WeakReference<Activity>(checkActivity);
			final Context appContext = checkActivity.getApplicationContext();
			
			return new PseudoAlertDialogAPI() {
				@Override
				public boolean isShowing() {
					// Reports not showing once the activity has been collected or has started
					// finishing.
					Activity activity = activityRef.get(); 
					return activity != null && !activity.isFinishing();
				}
				
				@Override
				public void show(boolean anim) {
				}
				
				@Override
				public void show() {
					show(true);
				}
				
				@Override
				public void dismiss(boolean anim) {
					// The animation choice travels as a Boolean payload; dismiss() below posts the
					// same code with a null payload instead.
					Boolean animObj = anim ? Boolean.TRUE : Boolean.FALSE;
					bus.post(R.id.cmd_alert_dialog, 2, serial, animObj);
				}
				
				@Override
				public void dismiss() {
					bus.post(R.id.cmd_alert_dialog, 2, serial, null);
				}
				
				@Override
				public void cancel() {
					bus.post(R.id.cmd_alert_dialog, 1, serial, null);
				}

				@Override
				public PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled) {
					Boolean objValue = enabled ? Boolean.TRUE : Boolean.FALSE;
					bus.post(R.id.cmd_alert_dialog, 10, serial, objValue);
					return this;
				}
				
				@Override
				public PseudoAlertDialogAPI setCancelable(boolean enabled) {
					Boolean objValue = enabled ? Boolean.TRUE : Boolean.FALSE;
					bus.post(R.id.cmd_alert_dialog, 18, serial, objValue);
					return this;
				}
				
				@Override
				public PseudoAlertDialogAPI toProgress(int messageResId) {
					return toProgress(messageResId, false);
				}
				
				@Override
				public PseudoAlertDialogAPI toProgress(int messageResId, boolean comments) {
					// Resolves the string through the application context captured above, so this
					// keeps working after the dialog activity is gone.
					return toProgress(appContext.getString(messageResId), comments);
				}
			
				@Override
				public PseudoAlertDialogAPI toProgress(String message) {
					return toProgress(message, false);
				}
				
				@Override
				public PseudoAlertDialogAPI toProgress(String message, boolean comments) {
					// The flag only selects the command code: 7 with comments, 6 without. The
					// message itself is sent unchanged.
					int cmd = comments ? 7 : 6;
					bus.post(R.id.cmd_alert_dialog, cmd, serial, message);
					return this;
				}
				

				@Override
				public PseudoAlertDialogAPI toToast(int messageResId) {
					return toToast(appContext.getString(messageResId));
				}

				@Override
				public PseudoAlertDialogAPI toToast(int iconResId, int messageResId) {
					// The first id is resolved as the toast text and the second, if non-zero, as
					// its hint text. The icon is 0 and the duration is -1. Because -1 isn't 0, the
					// 1000 default below doesn't apply, and -1 reaches the dialog as is.
					return toToast(0, appContext.getString(iconResId), messageResId != 0 ? appContext.getString(messageResId) : null, -1);
				}

				@Override
				public PseudoAlertDialogAPI toToast(int iconResId, int messageResId, int duration) {
					return toToast(0, appContext.getString(iconResId), messageResId != 0 ? appContext.getString(messageResId) : null, duration);
				}

				@Override
				public PseudoAlertDialogAPI toToast(int buttonTextResId, int messageResId, int buttonIconResId, int duration) {
					// Here the first int becomes ToastInfo.icon and the third is resolved as a
					// string for the hint text. A third argument of 0 gives a null hint.
					return toToast(buttonTextResId, appContext.getString(messageResId), buttonIconResId != 0 ? appContext.getString(buttonIconResId) : null, duration);
				}

				@Override
				public PseudoAlertDialogAPI toToast(int buttonTextResId, String message, String buttonMessage, int duration) {
					// A zero duration becomes 1000. For example, toToast(0, "Saved", null, 0)
					// posts a ToastInfo with duration 1000, while any other value, negatives
					// included, passes through unchanged.
					if (duration == 0) {
						duration = 1000;
					}
					ToastInfo ti = new ToastInfo();
					ti.icon = buttonTextResId; ti.text = message; ti.hintText = buttonMessage; ti.duration = duration;
					bus.post(R.id.cmd_alert_dialog, 8, serial, ti);
					return this;
				}
				
				@Override
				public PseudoAlertDialogAPI toToast(String message) {
					// The plain-string form posts the bare String rather than a ToastInfo, under
					// the same command code 8.
					bus.post(R.id.cmd_alert_dialog, 8, serial, message);
					return this;
				}
				
				@Override
				public PseudoAlertDialogAPI forceDismiss() {
					// The cancelable command is posted before the dismiss command, so the dialog
					// receives them in that order.
					setCancelable(true);
					dismiss();
					return this;
				}
				
				@Override
				public PseudoAlertDialogAPI forceDismiss(boolean anim) {
					setCancelable(true);
					dismiss(anim);
					return this;
				}
			}; 
			
		}
		
		return null;
	}
	
	
	/**
	 * Collects options for one dialog. Plain values go into intent as extras. Listeners and other
	 * live objects stay in the fields below, and the support object reaches them by serial once
	 * show() registers this builder.
	 */
	public static class Builder implements PseudoAlertDialogAPI.BuilderAPI {
		public final Activity activity;
		
		/**
		 * Listeners are never put into the Intent. They are reached through this builder after
		 * show() stores it in support.builders.
		 */
		public DialogInterface.OnClickListener negativeListener, neutralListener, positiveListener;
		public DialogInterface.OnClickListener itemsListener, progressButtonListener, toastButtonListener; 
		public DialogInterface.OnMultiChoiceClickListener checkboxListener, multiChoiceListener;
		public DialogInterface.OnCancelListener cancelListener;
		public DialogInterface.OnShowListener showListener;
		public DialogInterface.OnDismissListener dismissListener;
		public ActivityResultListener activityResultListener;
		public ActivityPermissionListener activityPermissionListener;
		
		public final Intent intent;
		/**
		 * Assigned once in the constructor, and also used as the key in the static weak maps and
		 * in support.builders.
		 */
		public int mSerial;
		
		public Builder(Activity activity) {
			this(activity, null);
		}
		
		/**
		 * Needs at least one non-null activity. When context is null, the fallback host must also
		 * implement AlertDialogHost. When context is given, it isn't checked here.
		 */
		public Builder(Activity context, Activity hostForNonActivities) {
			if (context == null && hostForNonActivities == null) throw new IllegalArgumentException();
			if (context == null && !(hostForNonActivities instanceof AlertDialogHost)) {
				throw new IllegalArgumentException("checkedActivity=" + hostForNonActivities);
			}
			activity = context != null ? context : hostForNonActivities;
			
			intent = new Intent();
			// Targets AlertDialogActivity explicitly by class name within the host's own package.
			intent.setComponent(new ComponentName(activity.getPackageName(), AlertDialogActivity.class.getName()));

			DialogLaunchHelper.prepare(activity, intent);
			mSerial = serialCounter++;
			// The serial extra is what lets the launched activity find this builder and its
			// weak-map entries.
			intent.putExtra("EXTRA_SERIAL", mSerial);
		}

		@Override
		public Context getContext() {
			return activity;
		}
		
		@Override
		public Builder setIcon(int iconId) {
			intent.putExtra("EXTRA_ICON", iconId);
			return this;
		}

		@Override
		public Builder setIcon(Drawable icon) {
			// A Drawable can't be an Intent extra, so it is kept in iconRefs under this serial and
			// the boolean extra flags that it is there.
			iconRefs.put(mSerial, new WeakReference<Drawable>(icon));
			intent.putExtra("EXTRA_HAS_WEAK_MAP_ICON", true);
			return this;
		}
		
		@Override
		public Builder setIconAttribute(int attrId) {
			TypedValue out = new TypedValue();
			// If the attribute doesn't resolve, the fresh TypedValue keeps resourceId 0, and 0 is
			// stored as the icon.
			activity.getTheme().resolveAttribute(attrId, out, true);
			intent.putExtra("EXTRA_ICON", out.resourceId);
			return this;
		}
		
		@Override
		public Builder setTitle(int titleId) {
			// getText keeps any styling from the string resource, unlike getString.
			intent.putExtra("EXTRA_TITLE", activity.getText(titleId));
			return this;
		}
		
		@Override
		public Builder setTitle(CharSequence title) {
			intent.putExtra("EXTRA_TITLE", title);
			return this;
		}
		
		public Builder setCustomTitle(View customTitleView) {
			// Custom title views aren't supported: calling this always throws AssertionError.
			throw new AssertionError();
		}
		
		@Override
		public Builder setMessage(int messageId) {
			intent.putExtra("EXTRA_MESSAGE", activity.getText(messageId));
			return this;
		}
		
		@Override
		public Builder setMessage(CharSequence message) {
			intent.putExtra("EXTRA_MESSAGE", message);
			// The extra carries a parceled copy of the text. For Spanned text, the original object
			// is also kept in spannedMessageRefs under this serial.
			if (message instanceof Spanned) {
				spannedMessageRefs.put(mSerial, new WeakReference<Spanned>(((Spanned)message)));
			}
			return this;
		}

		public Builder setMessageHint(int messageHintId) {
			intent.putExtra("EXTRA_MESSAGE_HINT", activity.getText(messageHintId));
			return this;
		}
		
		public Builder setMessageHint(CharSequence messageHint) {
			intent.putExtra("EXTRA_MESSAGE_HINT", messageHint);
			if (messageHint instanceof Spanned) {
				spannedMessageHintRefs.put(mSerial, new WeakReference<Spanned>(((Spanned)messageHint)));
			}
			return this;
		}
		
		public Builder setCheckbox(int checkboxId, int checkboxHintId, DialogInterface.OnMultiChoiceClickListener listener) {
			CharSequence checkbox = activity.getText(checkboxId);
			// A hint id of 0 means no hint. The checkbox id itself isn't checked and must name a
			// real string.
			CharSequence checkboxHint = checkboxHintId != 0 ? activity.getText(checkboxHintId) : null;
			return setCheckbox(checkbox, checkboxHint, listener);
		}

		@Override
		public Builder setCheckbox(int checkboxId, DialogInterface.OnMultiChoiceClickListener listener) {
			return setCheckbox(checkboxId, 0, listener);
		}

		@Override
		public Builder setCheckbox(CharSequence checkbox, DialogInterface.OnMultiChoiceClickListener listener) {
			return setCheckbox(checkbox, null, listener);
		}

		/**
		 * A null hint is stored as a null extra. Any earlier checkbox listener is replaced.
		 */
		public Builder setCheckbox(CharSequence checkbox, CharSequence checkboxHint, DialogInterface.OnMultiChoiceClickListener listener) {
			intent.putExtra("EXTRA_CHECKBOX", checkbox);
			intent.putExtra("EXTRA_CHECKBOX_HINT", checkboxHint);
			checkboxListener = listener;
			return this;
		}
		
		public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			// Multi-choice lists report clicks to multiChoiceListener, while the single-choice and
			// plain item setters use itemsListener.
			intent.putExtra("EXTRA_ITEMS", activity.getResources().getTextArray(itemsId));
			multiChoiceListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEMS", checkedItems);
			intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_MULTIPLE);
			return this;
		}

		/**
		 * The parallel arrays are stored as given, and nothing here checks that their lengths
		 * match items.
		 */
		public Builder setMultiChoiceItems(CharSequence[] items, CharSequence[] hintItems, int[] hintIconsResIds, boolean[] checkedItems, int[] itemIds,
				DialogInterface.OnMultiChoiceClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			intent.putExtra("EXTRA_HINT_ITEMS", hintItems);
			intent.putExtra("EXTRA_HINT_ICONS", hintIconsResIds);
			intent.putExtra("EXTRA_ITEM_IDS", itemIds);
			multiChoiceListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEMS", checkedItems);
			intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_MULTIPLE);
			return this;
		}
		
		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			multiChoiceListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEMS", checkedItems);
			intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_MULTIPLE);
			return this;
		}
		
		@Override
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
				DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", items);
			itemsListener = listener;
			// checkedItem is the index of the preselected row and is stored without a range check.
			intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
			intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_SINGLE);
			return this;
		}
		
		@Override
		public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", activity.getResources().getTextArray(itemsId));
			itemsListener = listener;
			intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
			intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_SINGLE);
			return this;
		}

		@Override
		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			// Sets no choice mode. A mode stored earlier by a choice setter stays in the Intent,
			// because extras are never removed.
			intent.putExtra("EXTRA_ITEMS", items);
			itemsListener = listener;
			return this;
		}
		
		@Override
		public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_ITEMS", activity.getResources().getTextArray(itemsId));
			itemsListener = listener;
			return this;
		}
		
		@Override
		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			// Item selection callbacks aren't supported; the listener is ignored
			return this;
		}
		
		@Override
		public Builder setView(int layoutId) {
			// Stores a layout resource id, separate from the View kept by setView(View). Both can
			// be present at once.
			intent.putExtra("EXTRA_VIEW", layoutId);
			return this;
		}
		
		@Override
		public Builder setView(View view) {
			// Only a non-null view is recorded. Null removes the map entry but leaves
			// EXTRA_HAS_WEAK_MAP_VIEW in place if an earlier call set it.
			if (view != null) {
				viewRefs.put(mSerial, new WeakReference<View>(view));
				intent.putExtra("EXTRA_HAS_WEAK_MAP_VIEW", true);
			} else {
				viewRefs.remove(mSerial);
			}
			return this;
		}

		@Override
		public Builder setCancelable(boolean flag) {
			intent.putExtra("EXTRA_CANCELABLE", flag);
			return this;
		}
		
		@Override
		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			cancelListener = onCancelListener;
			return this;
		}
		
		public Builder setOnActivityResultListener(ActivityResultListener listener) {
			activityResultListener = listener;
			return this;
		}

		public Builder setOnActivityRequestPermissionResultListener(ActivityPermissionListener listener) {
			activityPermissionListener = listener;
			return this;
		}

		@Override
		public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			dismissListener = onDismissListener;
			return this;
		}

		@Override
		public Builder setPreferVerticalButtons(boolean preferVerticalButtons) {
			intent.putExtra("EXTRA_PREFER_VERTICAL_BUTTONS", preferVerticalButtons);
			return this;
		}

		public Builder setPreferGravity(int gravity) {
			intent.putExtra("EXTRA_PREFER_GRAVITY", gravity);
			return this;
		}

		@Override
		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_NEUTRAL_BUTTON", activity.getText(textId));
			neutralListener = listener;
			return this;
		}
		
		@Override
		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_NEUTRAL_BUTTON", text);
			neutralListener = listener;
			return this;
		}
		
		@Override
		public Builder setProgressButton(int iconId, int caption, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_PROGRESS_BUTTON_ICON", iconId);
			intent.putExtra("EXTRA_PROGRESS_BUTTON_TEXT", activity.getText(caption));
			progressButtonListener = listener;
			return this;
		}

		@Override
		public Builder setToastButton(int iconId, int caption, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_TOAST_BUTTON_ICON", iconId);
			intent.putExtra("EXTRA_TOAST_BUTTON_TEXT", activity.getText(caption));
			toastButtonListener = listener;
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_NEGATIVE_BUTTON", activity.getText(textId));
			negativeListener = listener;
			return this;
		}

		@Override
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_NEGATIVE_BUTTON", text);
			negativeListener = listener;
			return this;
		}
		
		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_POSITIVE_BUTTON", activity.getText(textId));
			positiveListener = listener;
			return this;
		}
		
		@Override
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			intent.putExtra("EXTRA_POSITIVE_BUTTON", text);
			positiveListener = listener;
			return this;
		}
		
		@Override
		public Builder setDismissOnPositive(boolean dismissOnPositive) {
			intent.putExtra("EXTRA_DISMISS_ON_POSITIVE", dismissOnPositive);
			return this;
		}

		@Override
		public Builder setDismissOnNeutral(boolean dismissOnNeutral) {
			intent.putExtra("EXTRA_DISMISS_ON_NEUTRAL", dismissOnNeutral);
			return this;
		}
		
		@Override
		public Builder setDismissOnNegative(boolean dismissOnNegative) {
			intent.putExtra("EXTRA_DISMISS_ON_NEGATIVE", dismissOnNegative);
			return this;
		}

		public Builder setOnShowListener(DialogInterface.OnShowListener showListener) {
			this.showListener = showListener;
			return this;
		}

		@Override
		public Builder setBackgroundShim(boolean backgroundShim) {
			intent.putExtra("EXTRA_BG", backgroundShim);
			return this;
		}
		
		/**
		 * Force a constant height for the list view 
		 */
		public Builder setListHeight(int heightPx) {
			// The value is in pixels and is passed through without conversion.
			intent.putExtra("EXTRA_LIST_HEIGHT", heightPx);
			return this;
		}
		
		public Builder setCustomNoPadding(boolean customNoPadding) {
			intent.putExtra("EXTRA_CUSTOM_NO_PADDING", customNoPadding);
			return this;
		}
		
		@Override
		public PseudoAlertDialog create() {
			// Each call makes a new dialog object over the same builder and Intent, and the newest
			// one is remembered in the dialog field.
			PseudoAlertDialog dialog = new PseudoAlertDialog(activity, this);
			return this.dialog = dialog;
		}
		
		@Override
		public PseudoAlertDialog show() {
			return show(true);
		}
		
		@Override
		public PseudoAlertDialog show(boolean anim) {
			// Always creates a fresh dialog first, so repeated show calls reuse this builder's
			// serial and Intent.
			PseudoAlertDialog dialog = create();
			dialog.show(anim);
			return dialog;
		}
		
		/**
		 * Set only by create in this file. The outer isShowing() reads it.
		 */
		public PseudoAlertDialog dialog;
	}

		
	/**
	 * Returns null instead of throwing when the activity can't host these dialogs. A compatible
	 * activity is passed as the host with a null context, which satisfies the Builder
	 * constructor's checks.
	 */
	public static class BuilderFactory implements PseudoAlertDialogAPI.BuilderFactory {

		@Override
		public Builder newBuilder(Activity context) {
			if (isCompatibleHost(context)) {
				return new Builder(null, context);
			}
			return null;
		}
	}
	
	public final AlertDialogSupport support;
	public final Builder builder;
	public final Context context;
	
	/**
	 * Looks up the host activity's support object. The constructor throws a RuntimeException when
	 * the host isn't an AlertDialogHost or has no support. A support object of another class fails
	 * the cast with ClassCastException.
	 */
	public PseudoAlertDialog(Activity context, Builder builder) {
		this.context = context;
		this.builder = builder;
		final Activity activity = Utils.getHostActivity(context);
		final AlertDialogSupportImpl support = activity instanceof AlertDialogHost ? 
				(AlertDialogSupportImpl)((AlertDialogHost)activity).getAlertDialogSupport() 
				: null;
		if (support == null) {
			throw new RuntimeException("no AlertDialogSupport in activity=" + activity);
		}
		this.support = support;
	}
	
	@Override
	public boolean isShowing() {
		// True from the moment create() has run, whether or not show() was called or the dialog
		// was later dismissed.
		return builder.dialog != null;
	}
	
	@Override
	public void show() {
		show(true);
	}
	
	@Override
	public void show(boolean anim) {
		final AlertDialogSupportImpl support = (AlertDialogSupportImpl)this.support;
		final Activity activity = support.activity;
		Builder builder = this.builder;
		((AlertDialogHost)activity).getDialogLauncher().prepareShow();
		Intent intent = builder.intent;
		// The extra and the flag both change the shared builder Intent, and addFlags only adds.
		// After show(false), a later show(true) on the same builder still has
		// FLAG_ACTIVITY_NO_ANIMATION set.
		intent.putExtra("EXTRA_ANIM", anim);
		if (!anim) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		// The builder is registered under its serial before startActivity, so the listeners are
		// already reachable by serial when the dialog activity starts.
		support.builders.put(builder.mSerial, builder);
		activity.startActivity(intent);
	}
	
	@Override
	public void dismiss(boolean anim) {
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 2, builder.mSerial, anim ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public void dismiss() {
		dismiss(true);
	}

	@Override
	public void cancel() {
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 1, builder.mSerial, null);
	}
	
	public PseudoAlertDialog setTitle(CharSequence title) {
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 5, builder.mSerial, title);
		return this;
	}
	
	public PseudoAlertDialog setTitle(int titleId) {
		// getString drops styling, unlike setMessage(int), which keeps it through getText.
		String title = context.getString(titleId);
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 5, builder.mSerial, title);
		return this;
	}
	
	public PseudoAlertDialog setTitleLoading(boolean loading) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 25, builder.mSerial, loading);
		return this;
	}
	
	public PseudoAlertDialog setMessage(int textId) {
		CharSequence text = context.getText(textId);
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 19, builder.mSerial, text);
		return this;
	}
	
	public PseudoAlertDialog setMessage(CharSequence message) {
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 19, builder.mSerial, message);
		return this;
	}
	
	public PseudoAlertDialog setMessageHint(int messageHintId) {
		CharSequence messageHint = context.getText(messageHintId);
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 26, builder.mSerial, messageHint);
		return this;
	}
	
	public PseudoAlertDialog setMessageHint(CharSequence messageHint) {
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 26, builder.mSerial, messageHint);
		return this;
	}

	public PseudoAlertDialog setMultiChoiceItems(int itemsId, CharSequence[] itemsHints, CharSequence[] itemsHintsIcons, int[] itemsHintsIconsResIds, boolean[] checkedItems, int[] itemIds,
			DialogInterface.OnMultiChoiceClickListener listener) {
		// The MultiChoiceItems constructor receives itemsHints, the hints field receives
		// itemsHintsIcons, and the list itself is referenced by resource id. The listener is
		// swapped directly on the builder, since listeners aren't part of the command.
		MultiChoiceItems items = new MultiChoiceItems(itemsHints);
		items.hints = itemsHintsIcons;
		items.hintIcons = itemsHintsIconsResIds;
		items.checked = checkedItems;
		items.itemIds = itemIds;
		items.itemsResId = itemsId;
		builder.multiChoiceListener = listener;
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 20, builder.mSerial, items);
		return this;
	}

	public PseudoAlertDialog setDismissOnPositive(boolean dismiss) {
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 21, builder.mSerial, dismiss);
		return this;
	}
	
	public PseudoAlertDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
		builder.dismissListener = listener;
		return this;
	}
	
	public PseudoAlertDialog setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		builder.positiveListener = listener;
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 22, builder.mSerial, textId);
		return this;
	}
	
	@Override
	public PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 10, builder.mSerial, enabled ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}
	
	public PseudoAlertDialog setProgressButton(int iconId, int textId, DialogInterface.OnClickListener listener) {
		builder.progressButtonListener = listener;
		((AlertDialogSupportImpl)support).commander.send(support, R.id.cmd_alert_dialog, 17, builder.mSerial, new ProgressButtonInfo(iconId, textId));
		return this;
	}
	
	public PseudoAlertDialogAPI setNeutralButtonEnabled(boolean enabled) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 16, builder.mSerial, enabled ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}

	@Override
	public PseudoAlertDialog setCancelable(boolean enabled) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 18, builder.mSerial, enabled ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}

	/**
	 * @return The last View object attached to Pseudo Alert Dialog
	 */
	public View getView() {
		int serial = builder.mSerial;
		// Returns null if no view was set, if setView(null) removed it, or if the view has been
		// garbage-collected.
		WeakReference<?> ref = (WeakReference<?>)viewRefs.get(serial);
		return ref != null ? (View)ref.get() : null;
	}
	
	public PseudoAlertDialog toNormal() {
		return toNormal(true);
	}
	
	/**
	 * The no-argument form passes true.
	 */
	public PseudoAlertDialog toNormal(boolean keepButtonsLayout) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 24, builder.mSerial, keepButtonsLayout);
		return this;
	}
	
	@Override
	public PseudoAlertDialogAPI toProgress(int messageResId) {
		return toProgress(messageResId, false);
	}
	
	@Override
	public PseudoAlertDialogAPI toProgress(int messageResId, boolean comments) {
		return toProgress(context.getString(messageResId), comments);
	}

	@Override
	public PseudoAlertDialogAPI toProgress(String message) {
		return toProgress(message, false);
	}
	
	@Override
	public PseudoAlertDialogAPI toProgress(String message, boolean comments) {
		int cmd = comments ? 7 : 6;
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, cmd, builder.mSerial, message);
		return this;
	}

	@Override
	public PseudoAlertDialogAPI toToast(int messageResId) {
		return toToast(context.getString(messageResId));
	}

	@Override
	public PseudoAlertDialogAPI toToast(int iconResId, int messageResId) {
		return toToast(0, context.getString(iconResId), messageResId != 0 ? context.getString(messageResId) : null, -1);
	}

	@Override
	public PseudoAlertDialogAPI toToast(int iconResId, int messageResId, int duration) {
		return toToast(0, context.getString(iconResId), messageResId != 0 ? context.getString(messageResId) : null, duration);
	}

	@Override
	public PseudoAlertDialogAPI toToast(int buttonTextResId, int messageResId, int buttonIconResId, int duration) {
		return toToast(buttonTextResId, context.getString(messageResId), buttonIconResId != 0 ? context.getString(buttonIconResId) : null, duration);
	}

	/**
	 * @param duration 0 means the default of 1000
	 */
	@Override
	public PseudoAlertDialogAPI toToast(int buttonTextResId, String message, String buttonMessage, int duration) {
		// Zero becomes 1000. For example, the two-id overloads pass -1, which stays -1.
		if (duration == 0) {
			duration = 1000;
		}
		ToastInfo ti = new ToastInfo();
		ti.icon = buttonTextResId; ti.text = message; ti.hintText = buttonMessage; ti.duration = duration;
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 8, builder.mSerial, ti);
		return this;
	}
	
	@Override
	public PseudoAlertDialogAPI toToast(String message) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 8, builder.mSerial, message);
		return this;
	}
	
	public void requestPermissions(String perms[]) {
		((AlertDialogSupportImpl)support).commander.send(this, R.id.cmd_alert_dialog, 12, builder.mSerial, perms);
	}

	@Override
	public PseudoAlertDialogAPI forceDismiss() {
		return forceDismiss(true);
	}

	@Override
	public PseudoAlertDialogAPI forceDismiss(boolean anim) {
		// The dialog is made cancelable before dismiss is sent, so the two commands go out in that
		// order.
		setCancelable(true);
		dismiss(anim);
		return this;
	}
}
