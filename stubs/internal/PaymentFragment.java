// Stand-in for the payment SDK's payment screen, whose content comes from the payment backend, which is not to be
// had here: a plain fragment with an empty view, so the payment sheet has its one screen to show.
package internal;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The payment screen shown in the payment sheet. */
public class PaymentFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}
}
