/*
 * RecyclerView that lists payment ways, driven by a controller of type d. Construction installs
 * the adapter. a(controller, scope) then gives the adapter a callback wrapper, adds spacing, and
 * starts two collectors in scope: k() emissions go to the adapter, and m() emissions are scroll
 * targets. onStart forwards to the controller once one is set.
 */
package com.obvator.paylib.paylibnative.ui.widgets.paymentways

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvobex.equalizer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PaymentWaysView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr), DefaultLifecycleObserver {

    private var controller: d? = null
    private val waysAdapter = com.obvator.paylib.paylibnative.ui.widgets.paymentways.adapter.a()

    init {
        a()
    }

    fun a() {
        setAdapter(waysAdapter)
    }

    private fun a(position: Int) {
        (layoutManager as LinearLayoutManager).apply {
            // Both checks use fully visible items. With a visible range of 2 to 5, position 7
            // fails the first check and triggers a scroll.
            val isVisible = findLastCompletelyVisibleItemPosition() >= position
            val isAfter = findFirstCompletelyVisibleItemPosition() <= position
            // Item is already fully visible, no scrolling needed
            if (isVisible && isAfter) return
        }
        // Scroll on the next main loop pass
        Handler(Looper.getMainLooper()).post {
            smoothScrollToPosition(position)
        }
    }

    fun a(controller: d, scope: CoroutineScope) {
        // Kept for onStart, which does nothing until this call.
        this.controller = controller

        waysAdapter.a(
                PaymentWaysView.a(controller, scope)
        )

        // Each call adds another item decoration and another pair of collectors.
        context.resources.getDimensionPixelSize(R.dimen.paylib_design_spacer_6x).also { m ->
            context.resources.getDimensionPixelSize(R.dimen.paylib_design_spacer_2x).also { s ->
                addItemDecoration(com.obvator.paylib.paylibnative.ui.widgets.paymentways.adapter.c(m, s))
            }
        }

        scope.launch {
            controller.k().collect {
                waysAdapter.a(it)
            }
        }

        scope.launch {
            controller.m().collect {
                a(it)
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
        controller?.onStart()
    }

    /**
     * Adapter callback that returns scope from a() and forwards each other method to the
     * controller method of the same name.
     */
    class a(
            private val controller: d,
            private val scope: CoroutineScope
    ) : com.obvator.paylib.paylibnative.ui.widgets.paymentways.adapter.a.c {

        override fun a() = scope

        override fun b() = controller.b()

        override fun d() = controller.d()

        override fun e() = controller.e()

        override fun f() = controller.f()

        override fun g() = controller.g()

        override fun h() = controller.h()
    }
}
