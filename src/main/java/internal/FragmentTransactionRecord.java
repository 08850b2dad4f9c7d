/*
 * Starts one transaction on construction; replace calls chain onto it, and commit ends it.
 */
package internal;

import android.app.FragmentTransaction;

import androidx.fragment.app.FragmentManager;

/** One fragment transaction of a fragment manager. */
public final class FragmentTransactionRecord {
	private final FragmentTransaction transaction;

	public FragmentTransactionRecord(FragmentManager fragmentManager) {
		transaction = fragmentManager.beginTransaction();
	}

	/** Replaces every fragment in the container with the given one. */
	public FragmentTransactionRecord replace(int containerId, PaymentFragment fragment) {
		transaction.replace(containerId, fragment);
		return this;
	}

	/** @return the back stack id, or a negative number */
	public int commit(boolean allowStateLoss) {
		// commitAllowingStateLoss can commit after the activity has saved its state, and the
		// change is lost if the state is restored; plain commit throws in that case. Commit a
		// transaction once.
		return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
	}
}
