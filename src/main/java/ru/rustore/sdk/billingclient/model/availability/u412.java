/*
 * Rebuilds a PurchaseAvailabilityResult.Available from a parcel. An int of 0 means there is no
 * user id, so the result holds null; any other int is followed by the id as a long.
 */
package ru.rustore.sdk.billingclient.model.availability;

import android.os.Parcel;
import android.os.Parcelable;

/** CREATOR of Available: a presence flag, then the user id. */
final class u412 implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new PurchaseAvailabilityResult.Available(parcel.readInt() == 0 ? null : Long.valueOf(parcel.readLong()));
    }

    @Override
    public Object[] newArray(int size) {
        return new PurchaseAvailabilityResult.Available[size];
    }
}
