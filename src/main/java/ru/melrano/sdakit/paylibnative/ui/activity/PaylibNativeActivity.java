/*
 * Activity that hosts the payment screen. The constructor takes a fragment router from the global
 * component locator when one is registered, and leaves it null otherwise. onCreate and onNewIntent
 * attach the router's handle and then put a fresh PaymentFragment into the content view. On
 * recreation the fragment manager restores the existing fragment, so onCreate adds one only on
 * first creation.
 */
package ru.melrano.sdakit.paylibnative.ui.activity;

import internal.ActivityComponentHolder;
import internal.ActivityHelper;
import internal.BaseActivity;
import internal.ComponentHolder;
import internal.ComponentLocator;
import internal.FragmentRouter;
import internal.FragmentRouterScopeHolder;
import internal.FragmentTransactionRecord;
import internal.PaymentFragment;
import internal.RouterScope;
import internal.RouterScopeImpl;
import internal.ViewCompatHelper;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public final class PaylibNativeActivity extends BaseActivity {

    public final FragmentRouter fragmentRouter;

    /**
     * Runs at construction, before onCreate, so the router must already be registered by then to
     * be used.
     */
    public PaylibNativeActivity() {
        ComponentHolder holder = ComponentLocator.getComponent();

        FragmentRouter router = null;
        if (holder != null) {
            FragmentRouterScopeHolder routerScopeHolder = (FragmentRouterScopeHolder) holder;
            RouterScope routerScope = routerScopeHolder.activityComponent.getRouterScope();
            // A holder without a router scope fails this check instead of yielding a null router.
            ViewCompatHelper.checkNotNull(routerScope);
            router = ((RouterScopeImpl) routerScope).createRouter("PaylibNativeActivity");
        }
        fragmentRouter = router;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every use of the router checks for null, since it stays null when no component holder
        // exists.
        if (fragmentRouter != null) {
            ActivityHelper.attach(fragmentRouter.handle);
        }
        if (savedInstanceState == null) {
            showPaymentFragment();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (fragmentRouter != null) {
            ActivityHelper.attach(fragmentRouter.handle);
        }
        // Each new intent replaces the shown fragment with a new instance, which discards the
        // state of the old one.
        showPaymentFragment();
    }

    public final void showPaymentFragment() {
        PaymentFragment fragment = new PaymentFragment();

        FragmentManager fragmentManager = ((ActivityComponentHolder) fragments.host).fragmentManager;

        FragmentTransactionRecord fragmentTransaction = new FragmentTransactionRecord(fragmentManager);
        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commit(false);
    }
}
