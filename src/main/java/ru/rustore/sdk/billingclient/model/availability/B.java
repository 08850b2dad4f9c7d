/*
 * Rebuilds a PurchaseAvailabilityResult.Unavailable from a parcel whose only content is the cause.
 * The cause is read as a Serializable and cast to Throwable, and newArray supplies typed arrays
 * for Parcel.
 */
package ru.rustore.sdk.billingclient.model.availability;

import android.os.Parcel;
import android.os.Parcelable;

/** CREATOR of Unavailable: the cause as a Serializable. */
final class B implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new PurchaseAvailabilityResult.Unavailable((Throwable) parcel.readSerializable());
    }

    @Override
    public Object[] newArray(int size) {
        return new PurchaseAvailabilityResult.Unavailable[size];
    }
}
