/*
 * Runs PaylibNativeActivity under Robolectric. It checks that the content container always holds
 * exactly one PaymentFragment, that this fragment is restored on recreation, and that a new intent
 * replaces it with a new one. It also checks that the fragment router is built and attached only
 * when ComponentLocator holds a component. tearDown resets both static fields, since they outlive
 * a single test.
 */
package ru.melrano.sdakit.paylibnative.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import internal.ActivityComponent;
import internal.ActivityHelper;
import internal.ComponentLocator;
import internal.FragmentRouterScopeHolder;
import internal.PaymentFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaylibNativeActivityTest {
	@After
	public void tearDown() {
		// Both statics are shared by every activity in the process. Without this reset, a
		// component installed by one test would give the next test a router.
		ComponentLocator.component = null;
		ActivityHelper.attachedHandle = null;
	}

	private static Fragment onlyPaymentFragment(Activity activity) {
		// Fragment transactions run on the main looper. Idling it commits any pending ones before
		// the fragments are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		assertEquals(1, fragments.size());
		assertTrue(fragments.get(0) instanceof PaymentFragment);
		// The fragment must sit in android.R.id.content, the root container of the activity's
		// window.
		assertEquals(android.R.id.content, fragments.get(0).getId());
		return fragments.get(0);
	}

	@Test
	public void showsOnePaymentFragmentReplacedOnNewIntent() {
		ActivityController<PaylibNativeActivity> controller = Robolectric.buildActivity(PaylibNativeActivity.class).setup();
		onlyPaymentFragment(controller.get());
		// After recreation the fragment restored from saved state must be the only one; no second
		// fragment may be added.
		controller.recreate();
		Fragment restored = onlyPaymentFragment(controller.get());
		controller.newIntent(new Intent(controller.get(), PaylibNativeActivity.class));
		// A new intent must put a different PaymentFragment in place of the restored one, still
		// alone in the container.
		assertNotSame(restored, onlyPaymentFragment(controller.get()));
		// No component was installed in this test, so the activity has no router.
		assertNull(controller.get().fragmentRouter);
	}

	@Test
	public void attachesTheRouterWhenTheSdkComponentIsInstalled() {
		// Installing a component before the activity is built is what makes the activity create
		// its router during setup.
		ComponentLocator.component = new FragmentRouterScopeHolder(new ActivityComponent());
		PaylibNativeActivity activity = Robolectric.buildActivity(PaylibNativeActivity.class).setup().get();
		assertNotNull(activity.fragmentRouter);
		// The handle the router holds must be the one ActivityHelper recorded as attached.
		assertSame(activity.fragmentRouter.handle, ActivityHelper.attachedHandle);
	}
}
