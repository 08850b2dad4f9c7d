/*
 * Puts a shim in a loadable host and ends button editing when the shim is clicked. attachShim
 * loads the layout, takes the last child as the SceneFastLayout and the one before it as the shim,
 * makes the shim transparent and posts a runnable. hideShim fades the shim out, unlinks itself
 * from it and moves the scene layout to scene 0. A click posts cmd_gui_end_button_edit on the GUI
 * bus, which DraggableSourceBehavior handles by resetting its draggables.
 */
package com.lanvobex.widget.player

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.lanvobex.equalizer.R
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.base.LoadableBehavior
import com.lanvobex.widget.base.SceneFastLayout
import com.lanvobex.widget.base.Shim
import com.lanvobex.widget.base.ShimListener
import kotlin.jvm.functions.Function0

// Behavior that shows a shim with a draggable buttons panel when loaded
public class LoadableDraggableButtonsBehavior(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleAttr: Int, view: View) : LoadableBehavior(context, attrs, defStyle, defStyleAttr, view), ShimListener {
    @JvmField
    var shim: Shim? = null
    @JvmField
    var sceneLayout: SceneFastLayout? = null

    init {
        view.addOnAttachStateChangeListener(this)
    }

    override fun onShimClicked(): Boolean {
        MsgBusHelper.fromContextOrNoop(host.getContext(), R.id.bus_gui).post(
         this, R.id.cmd_gui_end_button_edit, 0, 0, null
        )
        return true
    }

    fun hideShim(animated: Boolean, endRunnable: Function0<*>) {
        val s = shim
        if (s != null) {
            AlphaAnimator(s, 0f, null).start(AnimTimeHelper.scaleAnimTime(250))
        }

        val s1 = shim
        // Unlinks only while the shim still points at this behavior, so a shim taken over by
        // another behavior keeps its link.
        if (s1 != null && s1.behavior === this) {
            s1.behavior = null
        }

        val layout = sceneLayout
        if (layout != null) {
            val sceneManager = layout.sceneManager
            if (sceneManager != null) {
                // When animated is false the transition gets a zero duration; endRunnable is
                // wrapped together with this behavior and passed to the transition.
                sceneManager.transitionToScene(0, if (animated) AnimTimeHelper.calcAnimTime(0.25f, true) else 0f, false,
                 com.google.android.datatransport.runtime.scheduling.jobscheduling.u41a(this, 4, endRunnable))
            }
        }
    }

    /**
     * Returning false leaves the shim's touches unconsumed.
     */
    override fun onShimTouch(ev: MotionEvent): Boolean {
        return false
    }

    fun attachShim() {
        // Loading must come first, because the last two children are read right after it.
        load(View.NO_ID)

        val group: ViewGroup = host
        // The scene layout is the last child, the shim is right below it
        sceneLayout = group.getChildAt(group.getChildCount() - 1) as SceneFastLayout
        val shim = group.getChildAt(group.getChildCount() - 2) as Shim
        shim.setAlpha(0f)
        this.shim = shim
        shim.behavior = this

        group.post(androidx.core.content.res.K(this, 24, shim))
    }
}
