/*
 * Declares the dialog handle and its builder as interfaces, so callers drive the dialog through
 * these types rather than through the activity that displays it. Every command on the dialog
 * returns the dialog, and every builder setter returns the builder, so calls can be chained. A
 * BuilderFactory gives a builder for an activity; the setters fill it, and create or show ends the
 * chain with the dialog handle. Since the handle extends DialogInterface, code written against
 * plain dialogs can also call dismiss and cancel on it.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

/** A dialog shown as an activity of its own, and the commands its owner can give it while it is open. */
public interface PseudoAlertDialogAPI extends DialogInterface {
	/**
	 * The show and dismiss overloads without a flag leave the choice of animation to the
	 * implementation; the boolean ones take it from the caller.
	 */
	boolean isShowing();
	void show();
	void show(boolean anim);
	void dismiss(boolean anim);

	/**
	 * These act on a dialog that is already built, while the builder's setCancelable sets the
	 * value before create.
	 */
	PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled);
	PseudoAlertDialogAPI setCancelable(boolean enabled);

	/**
	 * The toProgress overloads differ only in whether the message is a resource id or a String,
	 * and in the optional comments flag.
	 */
	PseudoAlertDialogAPI toProgress(int messageResId);
	PseudoAlertDialogAPI toProgress(int messageResId, boolean comments);
	PseudoAlertDialogAPI toProgress(String message);
	PseudoAlertDialogAPI toProgress(String message, boolean comments);

	/**
	 * The single-int overload takes only a message resource id; the overloads below add an icon, a
	 * duration or a button.
	 */
	PseudoAlertDialogAPI toToast(int messageResId);
	PseudoAlertDialogAPI toToast(int iconResId, int messageResId);
	PseudoAlertDialogAPI toToast(int iconResId, int messageResId, int duration);
	/**
	 * This overload and the next both take four arguments and are chosen by the type of the second
	 * one: an int message resource id selects this one, and a String message selects the next.
	 */
	PseudoAlertDialogAPI toToast(int buttonTextResId, int messageResId, int buttonIconResId, int duration);
	PseudoAlertDialogAPI toToast(int buttonTextResId, String message, String buttonMessage, int duration);
	PseudoAlertDialogAPI toToast(String message);

	/**
	 * The no-argument overload leaves animation to the implementation, like dismiss without a
	 * flag.
	 */
	PseudoAlertDialogAPI forceDismiss();
	PseudoAlertDialogAPI forceDismiss(boolean anim);

	interface BuilderAPI {
		Context getContext();
		/**
		 * Icon, title and message each come as a resource id or as a value; setIconAttribute takes
		 * an attribute id.
		 */
		BuilderAPI setIcon(int iconId);
		BuilderAPI setIcon(Drawable icon);
		BuilderAPI setIconAttribute(int attrId);
		BuilderAPI setTitle(int titleId);
		BuilderAPI setTitle(CharSequence title);
		BuilderAPI setMessage(int messageId);
		BuilderAPI setMessage(CharSequence message);
		/**
		 * The checkbox listener is a multi-choice listener, so it receives a checked state along
		 * with the dialog.
		 */
		BuilderAPI setCheckbox(int checkboxId, DialogInterface.OnMultiChoiceClickListener listener);
		BuilderAPI setCheckbox(CharSequence checkbox, DialogInterface.OnMultiChoiceClickListener listener);
		/**
		 * checkedItem is the index that starts selected; AlertDialogActivity treats a negative
		 * index as no selection.
		 */
		BuilderAPI setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener);
		BuilderAPI setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener);
		BuilderAPI setItems(CharSequence[] items, DialogInterface.OnClickListener listener);
		BuilderAPI setItems(int itemsId, DialogInterface.OnClickListener listener);
		BuilderAPI setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener);
		BuilderAPI setView(int layoutId);
		BuilderAPI setView(View view);
		BuilderAPI setCancelable(boolean flag);
		BuilderAPI setOnCancelListener(DialogInterface.OnCancelListener onCancelListener);
		BuilderAPI setOnDismissListener(DialogInterface.OnDismissListener onDismissListener);
		/**
		 * Asks for the dialog's buttons to be stacked vertically instead of side by side.
		 */
		BuilderAPI setPreferVerticalButtons(boolean preferVerticalButtons);
		BuilderAPI setNeutralButton(int textId, DialogInterface.OnClickListener listener);
		BuilderAPI setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener);
		/**
		 * caption is an int like iconId, so it is a resource id rather than text.
		 */
		BuilderAPI setProgressButton(int iconId, int caption, DialogInterface.OnClickListener listener);
		BuilderAPI setToastButton(int iconId, int caption, DialogInterface.OnClickListener listener);
		BuilderAPI setNegativeButton(int textId, DialogInterface.OnClickListener listener);
		BuilderAPI setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener);
		BuilderAPI setPositiveButton(int textId, DialogInterface.OnClickListener listener);
		BuilderAPI setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener);
		/**
		 * Each dismissOn flag says whether a press on that button also closes the dialog after its
		 * listener runs.
		 */
		BuilderAPI setDismissOnPositive(boolean dismissOnPositive);
		BuilderAPI setDismissOnNeutral(boolean dismissOnNeutral);
		BuilderAPI setDismissOnNegative(boolean dismissOnNegative);
		/**
		 * Sets whether the dialog puts a shim behind itself.
		 */
		BuilderAPI setBackgroundShim(boolean backgroundShim);
		/**
		 * create returns the handle without showing it; both show overloads return the handle as
		 * well.
		 */
		PseudoAlertDialogAPI create();
		PseudoAlertDialogAPI show();
		PseudoAlertDialogAPI show(boolean anim);
	}

	interface BuilderFactory {
		/** @return a builder, or null when the activity cannot host these dialogs */
		BuilderAPI newBuilder(Activity activity);
	}
}
