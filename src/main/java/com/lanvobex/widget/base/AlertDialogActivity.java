/*
 * Shows one builder's dialog in an activity window of its own. onCreate takes the serial from the
 * intent, finds the Builder through AlertDialogSupportImpl, and builds the views from intent
 * extras and from the weak serial maps. It then subscribes to the app bus and reads the covered
 * activity from the instance state bus. Commands that carry this serial run on the UI thread in
 * onCommand, which can switch among the normal, progress and toast layouts, with render called
 * after each one. Every way out ends in close, which runs once, calls the Builder's listeners,
 * restores the covered activity and drops this serial's map entries.
 */
package com.lanvobex.widget.base;

import common.ActivityHelper;
import common.MultiChoiceItems;
import common.ProgressButtonInfo;
import common.ToastInfo;
import common.WeakSerialMap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

import java.lang.ref.WeakReference;

/**
 * The dialog of a PseudoAlertDialog.Builder as an activity of its own: shows the parts the
 * Builder put in the intent, calls the Builder's listeners with the Builder's dialog, and obeys
 * the commands (R.id.cmd_alert_dialog, code, serial, value) on the app bus that carry its serial.
 */
public class AlertDialogActivity extends Activity implements MsgBusSubscriber {
	/**
	 * The state decides which of content, progress panel and toast panel render shows, and which
	 * buttons may appear.
	 */
	private static final int STATE_NORMAL = 0, STATE_PROGRESS = 1, STATE_TOAST = 2;

	/**
	 * The serial is the key into the support's builders and the weak maps, and it is the arg2 that
	 * a command must carry.
	 */
	public int serial;

	private AlertDialogSupportImpl support;
	private PseudoAlertDialog.Builder builder;
	/**
	 * The Builder's dialog handle, passed to every listener; it stays null when no Builder was
	 * found.
	 */
	private DialogInterface dialog;
	private MsgBus bus;
	private StateBus stateBus;
	/** The current activity that this dialog covers; it is the current one again when the dialog closes. */
	private Object under;
	/**
	 * closed guards close and onCommand, so listeners run once and no command acts on a closed
	 * dialog.
	 */
	private boolean anim, cancelable, dismissOnPositive, dismissOnNegative, dismissOnNeutral, closed;
	private int state = STATE_NORMAL;

	private View titleRow, content, progressPanel, toastPanel, titleLoading;
	private ImageView icon;
	private TextView title, message, messageHint, checkboxHint, progressMessage, toastText, toastHint;
	private CheckBox checkbox;
	private ListView list;
	private FrameLayout custom;
	private LinearLayout buttons;
	private Button positive, negative, neutral, progressButton, toastButton;

	/**
	 * Posted by toToast to close the dialog when the toast runs out, using whatever anim holds at
	 * that moment.
	 */
	private final Runnable closeRunnable = () -> close(false, anim);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		serial = intent.getIntExtra("EXTRA_SERIAL", 0);
		// When no support holds this serial, support, builder and dialog all stay null, and every
		// listener call below is skipped.
		support = AlertDialogSupportImpl.findSupport(serial);
		builder = support != null ? support.builders.get(serial) : null;
		dialog = builder != null ? builder.dialog : null;
		// Every flag defaults to true when its extra is absent.
		anim = intent.getBooleanExtra("EXTRA_ANIM", true);
		cancelable = intent.getBooleanExtra("EXTRA_CANCELABLE", true);
		dismissOnPositive = intent.getBooleanExtra("EXTRA_DISMISS_ON_POSITIVE", true);
		dismissOnNegative = intent.getBooleanExtra("EXTRA_DISMISS_ON_NEGATIVE", true);
		dismissOnNeutral = intent.getBooleanExtra("EXTRA_DISMISS_ON_NEUTRAL", true);
		// A touch outside finishes the activity only while the dialog is cancelable; onDestroy
		// then reports that as a cancel.
		setFinishOnTouchOutside(cancelable);
		// The dim flag is touched only when the extra is present; without it the theme's setting
		// stands.
		if (intent.hasExtra("EXTRA_BG")) {
			if (intent.getBooleanExtra("EXTRA_BG", true)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}
		if (intent.hasExtra("EXTRA_PREFER_GRAVITY")) {
			getWindow().setGravity(intent.getIntExtra("EXTRA_PREFER_GRAVITY", 0));
		}

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		titleRow = findViewById(R.id.dialogs_title_row);
		icon = findViewById(android.R.id.icon);
		title = findViewById(R.id.dialogs_title);
		titleLoading = findViewById(R.id.dialogs_title_loading);
		content = findViewById(R.id.dialogs_content);
		message = findViewById(android.R.id.message);
		messageHint = findViewById(android.R.id.hint);
		checkbox = findViewById(android.R.id.checkbox);
		checkboxHint = findViewById(android.R.id.summary);
		list = findViewById(android.R.id.list);
		custom = findViewById(android.R.id.custom);
		progressPanel = findViewById(R.id.dialogs_progress_panel);
		progressMessage = findViewById(R.id.dialogs_progress_message);
		toastPanel = findViewById(R.id.dialogs_toast_panel);
		toastText = findViewById(R.id.dialogs_toast_text);
		toastHint = findViewById(R.id.dialogs_toast_hint);
		buttons = findViewById(R.id.dialogs_buttons);
		positive = findViewById(android.R.id.button1);
		negative = findViewById(android.R.id.button2);
		neutral = findViewById(android.R.id.button3);
		progressButton = findViewById(R.id.dialogs_progress_button);
		toastButton = findViewById(R.id.dialogs_toast_button);

		// The icon Drawable from the weak map wins. If it was never stored or has been collected,
		// the resource id from the intent is used.
		Drawable iconDrawable = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_ICON", false) ? (Drawable)weak(PseudoAlertDialog.iconRefs) : null;
		if (iconDrawable != null) {
			icon.setImageDrawable(iconDrawable);
		} else if (intent.getIntExtra("EXTRA_ICON", 0) != 0) {
			icon.setImageResource(intent.getIntExtra("EXTRA_ICON", 0));
		}
		// The icon is shown only when one of those two sources gave it a drawable.
		showIf(icon, icon.getDrawable() != null);
		title.setText(intent.getCharSequenceExtra("EXTRA_TITLE"));
		// A Spanned text from the weak map is used ahead of the intent's plain text, for the
		// message and for its hint alike.
		Object spanned = weak(PseudoAlertDialog.spannedMessageRefs);
		setText(message, spanned != null ? (Spanned)spanned : intent.getCharSequenceExtra("EXTRA_MESSAGE"));
		spanned = weak(PseudoAlertDialog.spannedMessageHintRefs);
		setText(messageHint, spanned != null ? (Spanned)spanned : intent.getCharSequenceExtra("EXTRA_MESSAGE_HINT"));
		setText(checkbox, intent.getCharSequenceExtra("EXTRA_CHECKBOX"));
		setText(checkboxHint, intent.getCharSequenceExtra("EXTRA_CHECKBOX_HINT"));
		// The checkbox listener always gets which = 0 and the new checked state.
		checkbox.setOnClickListener(v -> {
			if (builder != null && builder.checkboxListener != null) {
				builder.checkboxListener.onClick(dialog, 0, checkbox.isChecked());
			}
		});

		// With no extras the list gets CHOICE_MODE_NONE and checked item -1, which means nothing
		// is selected.
		setItems(intent.getCharSequenceArrayExtra("EXTRA_ITEMS"), intent.getCharSequenceArrayExtra("EXTRA_HINT_ITEMS"),
				intent.getIntArrayExtra("EXTRA_HINT_ICONS"), intent.getIntExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_NONE),
				intent.getBooleanArrayExtra("EXTRA_CHECKED_ITEMS"), intent.getIntExtra("EXTRA_CHECKED_ITEM", -1));
		list.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
		// The list height is overridden only when the extra is present.
		if (intent.hasExtra("EXTRA_LIST_HEIGHT")) {
			list.getLayoutParams().height = intent.getIntExtra("EXTRA_LIST_HEIGHT", 0);
		}

		// The weak map gives a live View, which may still be attached to an old parent. Otherwise
		// the layout id is inflated into custom's parameters.
		View view = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_VIEW", false) ? (View)weak(PseudoAlertDialog.viewRefs) : null;
		if (view == null && intent.getIntExtra("EXTRA_VIEW", 0) != 0) {
			view = LayoutInflater.from(this).inflate(intent.getIntExtra("EXTRA_VIEW", 0), custom, false);
		}
		if (view != null) {
			// addView throws when the child already has a parent, so the view is detached first.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup)view.getParent()).removeView(view);
			}
			custom.addView(view);
		}
		showIf(custom, view != null);
		if (intent.getBooleanExtra("EXTRA_CUSTOM_NO_PADDING", false)) {
			custom.setPadding(0, 0, 0, 0);
		}

		if (intent.getBooleanExtra("EXTRA_PREFER_VERTICAL_BUTTONS", false)) {
			buttons.setOrientation(LinearLayout.VERTICAL);
		}
		// resetButtons takes the button texts from the intent, and render hides any button whose
		// text is empty.
		resetButtons();
		progressButton.setText(intent.getCharSequenceExtra("EXTRA_PROGRESS_BUTTON_TEXT"));
		setButtonIcon(progressButton, intent.getIntExtra("EXTRA_PROGRESS_BUTTON_ICON", 0));
		toastButton.setText(intent.getCharSequenceExtra("EXTRA_TOAST_BUTTON_TEXT"));
		setButtonIcon(toastButton, intent.getIntExtra("EXTRA_TOAST_BUTTON_ICON", 0));
		positive.setOnClickListener(v -> onButton(builder != null ? builder.positiveListener : null, DialogInterface.BUTTON_POSITIVE, dismissOnPositive));
		negative.setOnClickListener(v -> onButton(builder != null ? builder.negativeListener : null, DialogInterface.BUTTON_NEGATIVE, dismissOnNegative));
		neutral.setOnClickListener(v -> onButton(builder != null ? builder.neutralListener : null, DialogInterface.BUTTON_NEUTRAL, dismissOnNeutral));
		// The progress and toast buttons both report BUTTON_NEUTRAL and never close the dialog.
		progressButton.setOnClickListener(v -> onButton(builder != null ? builder.progressButtonListener : null, DialogInterface.BUTTON_NEUTRAL, false));
		toastButton.setOnClickListener(v -> onButton(builder != null ? builder.toastButtonListener : null, DialogInterface.BUTTON_NEUTRAL, false));
		render();

		// subscribe returns the bus itself, so the field holds the app bus that onDestroy
		// unsubscribes from.
		bus = MsgBusHelper.fromContextOrThrow(this, R.id.bus_app).subscribe(this);
		stateBus = StateBusHelper.fromContextOrThrow(this, R.id.instance_state_bus);
		// Read before ActivityHelper.bindState, so close can put this value back later.
		under = stateBus.getObjectState(R.id.activity);
		ActivityHelper.bindState(this, stateBus);
		// onShow runs after the views are built and the subscription is made, so the listener can
		// already send commands.
		if (builder != null && builder.showListener != null) {
			builder.showListener.onShow(dialog);
		}
	}

	@Override
	protected void onDestroy() {
		// Unsubscribing first keeps commands away from a destroyed activity.
		bus.unsubscribe(this);
		// After close has called finish, isFinishing is true here too, but closed makes that
		// second close return at once.
		if (isFinishing()) {
			// Closed by something other than a button or a command (a touch outside): a cancel.
			close(true, anim);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// When the dialog is not cancelable, Back does nothing and the window stays open.
		if (cancelable) {
			close(true, anim);
		}
	}

	@Override
	public void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		// Commands may be sent synchronously from any thread through Commander, so the work is
		// moved to the UI thread. Commands for other serials are ignored.
		if (msg == R.id.cmd_alert_dialog && arg2 == serial) {
			runOnUiThread(() -> onCommand(arg1, obj));
		}
	}

	private void onCommand(int code, Object obj) {
		// Commands that arrive after close, even ones already queued, are dropped.
		if (closed) {
			return;
		}
		// Code 1 cancels only when cancelable, 2 dismisses, 6 and 7 enter progress, 8 enters
		// toast, and 24 returns to normal. An unknown code only re-renders.
		switch (code) {
		case 1:
			if (cancelable) {
				close(true, anim);
			}
			break;
		case 2:
			// A Boolean obj picks the animation for this dismiss; anything else uses the intent's
			// anim.
			close(false, obj instanceof Boolean ? (Boolean)obj : anim);
			break;
		case 5:
			title.setText((CharSequence)obj);
			break;
		case 19:
			setText(message, (CharSequence)obj);
			break;
		case 26:
			setText(messageHint, (CharSequence)obj);
			break;
		case 25:
			// Only Boolean.TRUE shows the title spinner, so null hides it.
			showIf(titleLoading, Boolean.TRUE.equals(obj));
			break;
		case 6:
		case 7:
			progressMessage.setText((CharSequence)obj);
			state = STATE_PROGRESS;
			break;
		case 8:
			// A ToastInfo is used as it is; any other obj is cast to String as the toast text.
			toToast(obj instanceof ToastInfo ? (ToastInfo)obj : null, obj instanceof ToastInfo ? null : (String)obj);
			break;
		case 10:
			positive.setEnabled((Boolean)obj);
			break;
		case 16:
			neutral.setEnabled((Boolean)obj);
			break;
		case 17:
			ProgressButtonInfo info = (ProgressButtonInfo)obj;
			progressButton.setText(info.textId);
			setButtonIcon(progressButton, info.iconId);
			break;
		case 18:
			cancelable = (Boolean)obj;
			setFinishOnTouchOutside(cancelable);
			break;
		case 20:
			MultiChoiceItems items = (MultiChoiceItems)obj;
			// A resource array, when given, is used ahead of the inline items; the list switches
			// to multiple choice with no single checked item.
			setItems(items.itemsResId != 0 ? getResources().getTextArray(items.itemsResId) : items.items, items.hints,
					items.hintIcons, ListView.CHOICE_MODE_MULTIPLE, items.checked, -1);
			break;
		case 21:
			dismissOnPositive = (Boolean)obj;
			break;
		case 22:
			positive.setText((Integer)obj);
			break;
		case 24:
			// Without keepButtonsLayout the buttons return to the Builder's texts, all enabled.
			if (!(Boolean)obj) {
				resetButtons();
			}
			state = STATE_NORMAL;
			break;
		case 12:
			// Request code 0. The answer comes back through onRequestPermissionsResult to the
			// Builder's listener.
			requestPermissions((String[])obj, 0);
			break;
		}
		// render runs after every code, so visibility always follows the new state and texts.
		render();
	}

	private void toToast(ToastInfo info, String text) {
		if (info == null) {
			// A plain string becomes a toast that closes after 1000 ms.
			info = new ToastInfo();
			info.text = text;
			info.duration = 1000;
		}
		toastText.setText(info.text);
		if (info.icon != 0) {
			toastText.setTextColor(info.icon);
		}
		setText(toastHint, info.hintText);
		state = STATE_TOAST;
		// Removing the pending close restarts the timer: a 1000 ms toast replaced after 500 ms by
		// a 3000 ms one closes at 3500 ms. A duration of 0 or less never closes on its own.
		toastPanel.removeCallbacks(closeRunnable);
		if (info.duration > 0) {
			toastPanel.postDelayed(closeRunnable, info.duration);
		}
	}

	private void onItemClick(int position) {
		// In multiple mode the listener gets the row's new checked state and the dialog stays
		// open.
		int mode = list.getChoiceMode();
		if (mode == ListView.CHOICE_MODE_MULTIPLE) {
			if (builder != null && builder.multiChoiceListener != null) {
				builder.multiChoiceListener.onClick(dialog, position, list.isItemChecked(position));
			}
			return;
		}
		if (builder != null && builder.itemsListener != null) {
			builder.itemsListener.onClick(dialog, position);
		}
		// Plain items close the dialog like an AlertDialog's; a single choice keeps it open.
		if (mode == ListView.CHOICE_MODE_NONE) {
			close(false, anim);
		}
	}

	private void onButton(DialogInterface.OnClickListener listener, int which, boolean dismiss) {
		// The listener runs before close, so it still sees the dialog as open and the Builder
		// still in place.
		if (listener != null) {
			listener.onClick(dialog, which);
		}
		if (dismiss) {
			close(false, anim);
		}
	}

	private void close(boolean canceled, boolean withAnim) {
		if (closed) {
			return;
		}
		// closed is set first, so a listener that tries to close the dialog again from inside
		// close returns at once.
		closed = true;
		toastPanel.removeCallbacks(closeRunnable);
		// The covered activity is put back only while the state still names this one, so a newer
		// activity that took the slot is not overwritten.
		if (stateBus.getObjectState(R.id.activity) == this) {
			stateBus.setState(R.id.activity, under);
		}
		finish();
		if (!withAnim) {
			// overridePendingTransition right after finish replaces the exit animation with none.
			overridePendingTransition(0, 0);
		}
		if (builder != null) {
			// Cancel is reported before dismiss, and only for cancels.
			if (canceled && builder.cancelListener != null) {
				builder.cancelListener.onCancel(dialog);
			}
			if (builder.dismissListener != null) {
				builder.dismissListener.onDismiss(dialog);
			}
			builder.dialog = null;
			// Removing the serial means findSupport no longer finds this dialog, and the Builder
			// no longer holds a dialog.
			support.builders.remove(serial);
		}
		// The weak map entries are dropped even when no Builder was found.
		PseudoAlertDialog.iconRefs.remove(serial);
		PseudoAlertDialog.viewRefs.remove(serial);
		PseudoAlertDialog.spannedMessageRefs.remove(serial);
		PseudoAlertDialog.spannedMessageHintRefs.remove(serial);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (builder != null && builder.activityResultListener != null) {
			// Results are forwarded with this activity as the host; without a Builder they are
			// dropped.
			builder.activityResultListener.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (builder != null && builder.activityPermissionListener != null) {
			builder.activityPermissionListener.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}

	private void setItems(CharSequence[] items, CharSequence[] hints, int[] hintIcons, int mode,
			boolean[] checkedItems, int checkedItem) {
		// A null item array clears the adapter and hides the list.
		if (items == null) {
			list.setAdapter(null);
			showIf(list, false);
			return;
		}
		int layout = mode == ListView.CHOICE_MODE_MULTIPLE ? android.R.layout.simple_list_item_multiple_choice
				: mode == ListView.CHOICE_MODE_SINGLE ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_1;
		list.setChoiceMode(mode);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, layout, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView)super.getView(position, convertView, parent);
				// A hint goes on a second line at 80% size. For item "Bass" and hint "low", start
				// is 5 and the span covers the 3 characters that follow.
				if (hints != null && position < hints.length && hints[position] != null) {
					SpannableStringBuilder text = new SpannableStringBuilder(items[position]).append('\n');
					int start = text.length();
					text.append(hints[position]).setSpan(new RelativeSizeSpan(0.8f), start, text.length(), 0);
					row.setText(text);
				}
				// A missing icon gives 0, which also clears any icon left on a recycled row.
				int iconId = hintIcons != null && position < hintIcons.length ? hintIcons[position] : 0;
				row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
				return row;
			}
		});
		// Choices are cleared first, so checks from an earlier list do not carry over.
		list.clearChoices();
		if (mode == ListView.CHOICE_MODE_SINGLE && checkedItem >= 0) {
			list.setItemChecked(checkedItem, true);
		}
		for (int i = 0; mode == ListView.CHOICE_MODE_MULTIPLE && checkedItems != null && i < checkedItems.length; i++) {
			list.setItemChecked(i, checkedItems[i]);
		}
		showIf(list, true);
	}

	/**
	 * The texts come from the intent, and all three buttons are enabled again.
	 */
	private void resetButtons() {
		Intent intent = getIntent();
		positive.setText(intent.getCharSequenceExtra("EXTRA_POSITIVE_BUTTON"));
		negative.setText(intent.getCharSequenceExtra("EXTRA_NEGATIVE_BUTTON"));
		neutral.setText(intent.getCharSequenceExtra("EXTRA_NEUTRAL_BUTTON"));
		positive.setEnabled(true);
		negative.setEnabled(true);
		neutral.setEnabled(true);
	}

	/** Shows the panels and buttons of the current state that have something to show. */
	private void render() {
		// The title row stays hidden in toast state and otherwise shows when there is title text,
		// an icon or the loading view. The visibilities read here were set earlier by showIf.
		boolean normal = state == STATE_NORMAL;
		showIf(titleRow, state != STATE_TOAST && (title.length() > 0 || icon.getVisibility() == View.VISIBLE
				|| titleLoading.getVisibility() == View.VISIBLE));
		showIf(content, normal);
		showIf(progressPanel, state == STATE_PROGRESS);
		showIf(toastPanel, state == STATE_TOAST);
		// A button with empty text stays hidden even in its own state, for example an empty
		// progress button leaves the progress panel alone.
		showIf(positive, normal && positive.length() > 0);
		showIf(negative, normal && negative.length() > 0);
		showIf(neutral, normal && neutral.length() > 0);
		showIf(progressButton, state == STATE_PROGRESS && progressButton.length() > 0);
		showIf(toastButton, state == STATE_TOAST && toastButton.length() > 0);
	}

	private Object weak(WeakSerialMap map) {
		// Gives null when the serial has no entry or the referent was collected.
		WeakReference<?> ref = (WeakReference<?>)map.get(serial);
		return ref != null ? ref.get() : null;
	}

	private static void setButtonIcon(Button button, int iconId) {
		button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconId, 0, 0, 0);
	}

	private static void setText(TextView view, CharSequence text) {
		view.setText(text);
		// Null or empty text hides the view.
		showIf(view, !TextUtils.isEmpty(text));
	}

	private static void showIf(View view, boolean show) {
		// GONE rather than INVISIBLE, so hidden parts take up no space.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
