/*
 * An activity launched with a ResultReceiver and a confirmation PendingIntent. On first creation
 * it starts the PendingIntent's sender for a result. When the result arrives it forwards the
 * result code and extras to the receiver and finishes. CallbackResultReceiver is the receiving
 * side: it reads a PurchaseAvailabilityResult from the bundle and completes the callback's pending
 * result.
 */
package ru.rustore.sdk.core.presentation;

import shared.AvailabilityCallback;
import shared.Checks;
import shared.ParcelableReader;
import shared.PendingResult;
import shared.PendingResultImpl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import ru.rustore.sdk.billingclient.model.availability.PurchaseAvailabilityResult;

public final class RuStoreCoreDialogWrapperActivity extends Activity {
    /**
     * Request code that is passed to startIntentSenderForResult and matched in onActivityResult.
     */
    public static final int H = 0;
    public ResultReceiver resultReceiver;

    public static final class CallbackResultReceiver extends ResultReceiver {
        public final AvailabilityCallback X;

        public CallbackResultReceiver(AvailabilityCallback callback) {
            super(null);
            this.X = callback;
        }

        /**
         * A null bundle or a missing result throws IllegalArgumentException, whatever the result
         * code.
         */
        public final void onReceiveResult(int i, Bundle bundle) {
            super.onReceiveResult(i, bundle);
            AvailabilityCallback callback = this.X;
            // getClass is used as a null check and throws NullPointerException when no callback
            // was given.
            callback.getClass();
            PurchaseAvailabilityResult purchaseAvailabilityResult;
            // On API 33 and later the value is read through ParcelableReader; older versions use
            // the untyped getParcelable with the same key.
            if (Build.VERSION.SDK_INT >= 33) {
                purchaseAvailabilityResult = bundle != null ? (PurchaseAvailabilityResult) ParcelableReader.readAvailabilityResult(bundle) : null;
            } else if (bundle != null) {
                purchaseAvailabilityResult = (PurchaseAvailabilityResult) bundle.getParcelable("PURCHASE_AVAILABILITY_RESULT_KEY");
            } else {
                purchaseAvailabilityResult = null;
            }
            if (purchaseAvailabilityResult == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            PendingResult pending = callback.pending;
            Checks.checkNotNull("<this>", pending);
            PendingResultImpl pendingImpl = (PendingResultImpl) pending;
            // The pending result is completed only while isActive reports true.
            if (pendingImpl.isActive()) {
                pendingImpl.complete(purchaseAvailabilityResult);
            }
        }
    }

    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Results for any other request code are ignored.
        if (i == H) {
            Bundle extras = intent != null ? intent.getExtras() : null;
            Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity");
            ResultReceiver resultReceiver = this.resultReceiver;
            if (resultReceiver != null) {
                // The result code from the launched screen is forwarded unchanged, with extras
                // that may be null.
                resultReceiver.send(i2, extras);
                finish();
                return;
            }
            Checks.throwUninitialized("resultReceiver");
            throw null;
        }
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The receiver is read on every creation, recreations included, and a missing one throws
        // at the end of this method.
        Parcelable parcelableExtra = getIntent().getParcelableExtra("RESULT_RECEIVER");
        if (parcelableExtra != null) {
            this.resultReceiver = (ResultReceiver) parcelableExtra;
            // The confirmation is launched only when there is no saved state, so a recreated
            // activity does not start it a second time.
            if (bundle == null) {
                Parcelable parcelableExtra2 = getIntent().getParcelableExtra("CONFIRMATION_PENDING_INTENT");
                if (parcelableExtra2 != null) {
                    try {
                        // No fill-in intent and no flags are given, so the PendingIntent is sent
                        // as it was built.
                        startIntentSenderForResult(((PendingIntent) parcelableExtra2).getIntentSender(), H, null, 0, 0, 0);
                        return;
                    } catch (ActivityNotFoundException | IntentSender.SendIntentException unused) {
                        Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity");
                        ResultReceiver resultReceiver = this.resultReceiver;
                        if (resultReceiver != null) {
                            // When the sender cannot be launched, result code 2 is reported with
                            // no extras.
                            resultReceiver.send(2, null);
                            finish();
                            return;
                        }
                        Checks.throwUninitialized("resultReceiver");
                        throw null;
                    }
                }
                // A first creation without CONFIRMATION_PENDING_INTENT throws.
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            return;
        }
        throw new IllegalArgumentException("Required value was null.".toString());
    }
}
