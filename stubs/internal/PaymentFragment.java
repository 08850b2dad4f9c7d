// Stand-in for the payment SDK's payment screen, whose content comes from the payment backend, which is not to be
// had here: a plain fragment with no view, so the payment sheet has its one screen to hold.
package internal;

import android.app.Fragment;

/** The payment screen shown in the payment sheet. */
public class PaymentFragment extends Fragment {
}
