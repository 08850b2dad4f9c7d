/*
 * Reads the availability result from a Bundle with the class-typed getParcelable of API 33, which
 * returns null when the key is absent or holds another type.
 */
package shared;

import android.os.Bundle;

import ru.rustore.sdk.billingclient.model.availability.PurchaseAvailabilityResult;

/** Typed Parcelable reads (API 33 and later). */
public final class ParcelableReader {
	private ParcelableReader() {
	}

	/** @return the availability result under PURCHASE_AVAILABILITY_RESULT_KEY, or null */
	public static PurchaseAvailabilityResult readAvailabilityResult(Bundle bundle) {
		return bundle.getParcelable("PURCHASE_AVAILABILITY_RESULT_KEY", PurchaseAvailabilityResult.class);
	}
}
