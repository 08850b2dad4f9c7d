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

    private var a: d? = null
    private val b = com.obvator.paylib.paylibnative.ui.widgets.paymentways.adapter.a()

    init {
        a()
    }

    fun a() {
        setAdapter(b)
    }

    /**
     * Scrolls only when the item at position is not fully visible.
     */
    private fun a(position: Int) {
        (layoutManager as LinearLayoutManager).apply {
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

    /**
     * Meant to be called once: each call adds another item decoration and two more collectors.
     */
    fun a(controller: d, scope: CoroutineScope) {
        this.a = controller

        b.a(
                PaymentWaysView.a(controller, scope)
        )

        // Passes the 6x and 2x spacer sizes to the decoration.
        context.resources.getDimensionPixelSize(R.dimen.paylib_design_spacer_6x).also { m ->
            context.resources.getDimensionPixelSize(R.dimen.paylib_design_spacer_2x).also { s ->
                addItemDecoration(com.obvator.paylib.paylibnative.ui.widgets.paymentways.adapter.c(m, s))
            }
        }

        // Both collectors run until the given scope is cancelled, so that scope sets their
        // lifetime.
        scope.launch {
            controller.k().collect {
                b.a(it)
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
        // Does nothing until a(controller, scope) has set the controller.
        a?.onStart()
    }

    /**
     * Forwards adapter calls to the controller and hands out the scope.
     */
    class a(
            private val a: d,
            private val b: CoroutineScope
    ) : com.obvator.paylib.paylibnative.ui.widgets.paymentways.adapter.a.c {

        override fun a() = b

        override fun b() = a.b()

        override fun d() = a.d()

        override fun e() = a.e()

        override fun f() = a.f()

        override fun g() = a.g()

        override fun h() = a.h()
    }
}
