/*
 * Two parcelable variants of a purchase availability result: Available, with an optional user id,
 * and Unavailable, with a required cause. Each variant bases equality, hashing and toString on its
 * single field, and parcelling is done by its CREATOR.
 */
package ru.rustore.sdk.billingclient.model.availability;

import shared.Checks;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class PurchaseAvailabilityResult implements Parcelable {
    private PurchaseAvailabilityResult() {
    }

    public PurchaseAvailabilityResult(int i) {
        this();
    }

    public static final class Unavailable extends PurchaseAvailabilityResult {
        public static final Parcelable.Creator CREATOR = new B();
        public final Throwable cause;

        public Unavailable(Throwable cause) {
            super(0);
            // cause is checked non-null here, which is why hashCode can call cause.hashCode
            // directly.
            Checks.checkNotNull("cause", cause);
            this.cause = cause;
        }

        public final int describeContents() {
            return 0;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Unavailable)) {
                return false;
            }
            Unavailable unavailable = (Unavailable) obj;
            return Checks.areEqual(this.cause, unavailable.cause);
        }

        public final int hashCode() {
            return this.cause.hashCode();
        }

        public final String toString() {
            return "Unavailable(cause=" + this.cause + ")";
        }

        public final void writeToParcel(Parcel parcel, int i) {
            Checks.checkNotNull("out", parcel);
            // The cause is written as a Serializable.
            parcel.writeSerializable(this.cause);
        }
    }

    public static final class Available extends PurchaseAvailabilityResult {
        public static final Parcelable.Creator CREATOR = new u412();
        /**
         * May be null; hashCode maps null to 0.
         */
        public final Long userId;

        public Available(Long l) {
            super(0);
            this.userId = l;
        }

        public final int describeContents() {
            return 0;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Available)) {
                return false;
            }
            Available available = (Available) obj;
            return Checks.areEqual(this.userId, available.userId);
        }

        public final int hashCode() {
            Long l = this.userId;
            if (l == null) {
                return 0;
            }
            return l.hashCode();
        }

        public final String toString() {
            return "Available(userId=" + this.userId + ")";
        }

        public final void writeToParcel(Parcel parcel, int i) {
            Checks.checkNotNull("out", parcel);
            Long l = this.userId;
            // Null is written as the flag 0 with no long after it, and a value as 1 followed by
            // the long, so a reader must check the flag before reading a long.
            if (l == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            parcel.writeLong(l.longValue());
        }
    }
}
