/*
 * Drives RuStoreCoreDialogWrapperActivity under Robolectric. The activity reads a ResultReceiver
 * and a confirmation PendingIntent from its launch intent and starts that intent for a result with
 * request code H. It then passes the returned code and extras to the receiver and finishes. If the
 * start fails, it sends code 2 with no data; if either extra is missing, it throws
 * IllegalArgumentException. It also checks that CallbackResultReceiver completes an
 * AvailabilityCallback with a result that has crossed a Parcel.
 */
package ru.rustore.sdk.core.presentation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.rustore.sdk.billingclient.model.availability.PurchaseAvailabilityResult;
import shared.AvailabilityCallback;
import shared.PendingResultImpl;

@RunWith(RobolectricTestRunner.class)
public class RuStoreCoreDialogWrapperActivityTest {
	/**
	 * Keeps the last code and bundle sent to it, so a test can read what the activity reported.
	 * The code -100 means nothing has arrived yet.
	 */
	static class Recorder extends ResultReceiver {
		int code = -100;
		Bundle data;

		Recorder() {
			// With no handler, ResultReceiver calls onReceiveResult directly inside send(), so the
			// result is there as soon as the activity sends it.
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			code = resultCode;
			data = resultData;
		}
	}

	/**
	 * Builds the launch intent under the extra keys the activity reads. The pending intent can be
	 * left out to test the missing-extra case.
	 */
	private static Intent start(Recorder recorder, boolean withPendingIntent) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, RuStoreCoreDialogWrapperActivity.class).putExtra("RESULT_RECEIVER", recorder);
		if (withPendingIntent) {
			PendingIntent confirm = PendingIntent.getActivity(context, 0, new Intent(context, Activity.class), PendingIntent.FLAG_IMMUTABLE);
			intent.putExtra("CONFIRMATION_PENDING_INTENT", confirm);
		}
		return intent;
	}

	@Test
	public void relaysTheConfirmationResultToTheReceiver() {
		Recorder recorder = new Recorder();
		// Only create() is called, which is enough for the activity to start the pending intent.
		RuStoreCoreDialogWrapperActivity activity = Robolectric.buildActivity(RuStoreCoreDialogWrapperActivity.class, start(recorder, true)).create().get();
		// The shadow records the intent-sender request the activity made, so its request code can
		// be checked against H.
		assertEquals(RuStoreCoreDialogWrapperActivity.H, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Calls onActivityResult the way the system would once the confirmation screen returns.
		activity.onActivityResult(RuStoreCoreDialogWrapperActivity.H, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
		assertEquals(Activity.RESULT_OK, recorder.code);
		assertEquals("v", recorder.data.getString("k"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedStartGivesCode2AndMissingExtrasThrow() {
		Recorder recorder = new Recorder();
		ActivityController<RuStoreCoreDialogWrapperActivity> controller = Robolectric.buildActivity(RuStoreCoreDialogWrapperActivity.class, start(recorder, true));
		// The shadow is set to throw when the activity starts the intent sender. This must happen
		// before create(), where that start takes place.
		shadowOf(controller.get()).setThrowIntentSenderException(true);
		controller.create();
		assertEquals(2, recorder.code);
		// A failed start reports code 2 with a null bundle, not an empty one.
		assertNull(recorder.data);
		assertTrue(controller.get().isFinishing());

		// Without the pending intent extra, create() throws.
		assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(RuStoreCoreDialogWrapperActivity.class, start(recorder, false)).create());
		Intent noReceiver = start(recorder, true);
		// Removing the receiver extra checks the other required extra.
		noReceiver.removeExtra("RESULT_RECEIVER");
		assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(RuStoreCoreDialogWrapperActivity.class, noReceiver).create());
	}

	/** The result comes from the store's process: the bundle crosses a Parcel before it reaches the receiver. */
	private static PurchaseAvailabilityResult deliver(PurchaseAvailabilityResult result) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("PURCHASE_AVAILABILITY_RESULT_KEY", result);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(bundle);
		// Rewinds to the start so readBundle reads what writeBundle just wrote.
		parcel.setDataPosition(0);
		// The class loader lets the bundle rebuild PurchaseAvailabilityResult objects when they
		// are read.
		Bundle received = parcel.readBundle(PurchaseAvailabilityResult.class.getClassLoader());
		parcel.recycle();
		PendingResultImpl pending = new PendingResultImpl();
		// Code 0 is what this test sends; the callback is completed from the bundle's
		// PURCHASE_AVAILABILITY_RESULT_KEY entry.
		new RuStoreCoreDialogWrapperActivity.CallbackResultReceiver(new AvailabilityCallback(pending)).send(0, received);
		// The pending result is no longer active, meaning the callback completed it during send().
		assertFalse(pending.isActive());
		return (PurchaseAvailabilityResult) pending.getNow(null);
	}

	@Test
	public void callbackReceiverCompletesTheWaitingCallback() {
		assertEquals(new PurchaseAvailabilityResult.Available(42L), deliver(new PurchaseAvailabilityResult.Available(42L)));
		// An Unavailable result must keep its cause through parcelling, with the same exception
		// class and message.
		PurchaseAvailabilityResult.Unavailable unavailable = (PurchaseAvailabilityResult.Unavailable) deliver(new PurchaseAvailabilityResult.Unavailable(new IllegalStateException("no store")));
		assertEquals(IllegalStateException.class, unavailable.cause.getClass());
		assertEquals("no store", unavailable.cause.getMessage());
	}
}
