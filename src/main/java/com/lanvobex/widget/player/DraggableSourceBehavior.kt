/*
 * Turns a set of button resources into draggable copies inside the host layout and lets the user
 * drag them, or buttons already placed in a drag target, with a long press. Construction reads the
 * style attributes and the button resource array. The first attach finds the dragging container
 * and target, builds one wrapped button per resource and marks the target's buttons draggable. A
 * long click calls startDrag, which puts a bitmap-backed DraggedView in the container and routes
 * the container's touches to onTouch; ACTION_UP or ACTION_CANCEL calls endDrag, which animates the
 * copy onto the target's drop rect or away.
 */
package com.lanvobex.widget.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.get
import com.lanvobex.audioplayer.Styleables
import com.lanvobex.audioplayer.preference.BehaviorViewMatcher
import com.lanvobex.audioplayer.preference.ViewMatcher
import com.lanvobex.equalizer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.IntArrayList
import com.lanvobex.utils.IntObjectMap
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.FastLayoutParams
import com.lanvobex.widget.base.FastTextView
import com.lanvobex.widget.base.SceneFastLayout
import com.lanvobex.widget.base.TouchInterceptor
import com.lanvobex.widget.base.ViewBehavior
import com.lanvobex.widget.list.ViewActionRunnable
import kotlin.jvm.internal.Ref

/**
 * Drag state is shared between the long-click, touch and attach callbacks; dragState is non-null
 * only between startDrag and endDrag.
 */
@SuppressLint("ClickableViewAccessibility")
@OptIn(ExperimentalStdlibApi::class)
public class DraggableSourceBehavior(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleAttr: Int, target: View) : TouchInterceptor, ViewBehavior, View.OnTouchListener, View.OnAttachStateChangeListener, View.OnLongClickListener,
  MsgBusSubscriber {
    @JvmField
    val host: FastLayout = target as FastLayout
    @JvmField
    val resourceIds: IntArrayList = IntArrayList()
    @JvmField
    var msgBus: MsgBus = MsgBus.NOOP
    /**
     * Maps the button id of each created copy to its ButtonView, so buttons already in the target
     * can find their copy.
     */
    @JvmField
    val viewsById: IntObjectMap = IntObjectMap()

    /**
     * Read from style index 3, or -1 when absent; only its presence is checked, to decide whether
     * to look for an ancestor container.
     */
    @JvmField
    val draggingContainerId: Int
    /**
     * Id of the DragTarget, looked up inside the dragging container on attach.
     */
    @JvmField
    val draggingTargetId: Int
    @JvmField
    val buttonStyle: Int
    @JvmField
    val textStyle: Int
    @JvmField
    var stateBus: StateBus? = null
    @JvmField
    var dragState: DragState? = null

    @JvmField
    var draggingContainer: FastLayout? = null
    @JvmField
    var draggingTarget: DragTarget? = null

    /**
     * Set on the first long click, so the hint is posted at most once per instance.
     */
    @JvmField
    var hintShown = false
    /**
     * Set by endDrag and not cleared anywhere in this class, so once a drag has ended onLongClick
     * starts no further drags.
     */
    @JvmField
    var dragEnded = false
    /**
     * Limits the button-building pass in onViewAttachedToWindow to the first attach; later
     * attaches only resolve the container and target again and resubscribe.
     */
    @JvmField
    var viewsInitialized = false

    init {
        // Styleable indices 0 to 4 are button style, text style, buttons array, container id and
        // target id, and each defaults to -1.
        val typedArray = context.obtainStyledAttributes(attrs, Styleables.DraggableSourceBehavior, defStyle, defStyleAttr)
        draggingContainerId = typedArray.getResourceId(3, -1)
        draggingTargetId = typedArray.getResourceId(4, -1)
        buttonStyle = typedArray.getResourceId(0, -1)
        textStyle = typedArray.getResourceId(1, -1)
        val buttonsResIds = typedArray.getResourceId(2, -1)
        // Both 0 and -1 mean that no array was given.
        if (buttonsResIds != 0 && buttonsResIds != -1) {
            val array = typedArray.getResources().obtainTypedArray(buttonsResIds)
            if (array != null) {
                val theme = host.getContext().getTheme()
                val length = array.length()
                for (i in 0..<length) {
                    var resId: Int
                    val type = array.getType(i)
                    if (type == TypedValue.TYPE_ATTRIBUTE) {
                        // Theme attribute reference, resolve it to the actual resource id
                        val attr = array.peekValue(i)
                        // The TypedValue from peekValue is reused as the output, so
                        // attr.resourceId holds the resolved id after this call.
                        theme.resolveAttribute(attr.data, attr, true)
                        resId = attr.resourceId
                    } else if (type != TypedValue.TYPE_NULL) {
                        resId = array.getResourceId(i, -1)
                    } else {
                        resId = -1
                    }
                    // Null entries and lookups that fall back to -1 are skipped, so resourceIds
                    // holds only usable ids.
                    if (resId != -1) {
                        resourceIds.add(resId)
                    }
                }
                array.recycle()
            }
        }
        typedArray.recycle()
        // All further setup waits until the host is attached.
        host.addOnAttachStateChangeListener(this)
    }

    /**
     * Handles two bus messages: the end-edit command restores every draggable, and a change in the
     * small-buttons state switches the scene layout between scene_small and scene 0.
     */
    override fun onBusMsg(bus: MsgBus?, msg: Int, arg1: Int, arg2: Int, arg: Any?) {
        if (msg == R.id.cmd_gui_end_button_edit) {
            resetDraggables()
        } else if (msg == R.id.state_small_buttons) {
            val b = stateBus
            val needSmallButtons = b != null && b.getBooleanState(R.id.state_small_buttons)
            val sceneLayout = host as? SceneFastLayout
            if (sceneLayout != null) {
                val sceneManager = sceneLayout.sceneManager
                val smallMode = sceneManager.sceneId == R.id.scene_small
                // Switches only when the current scene disagrees with the state; for example, a
                // true state while sceneId is 0 moves to scene_small, and a matching state leaves
                // the layout untouched.
                if (smallMode != needSmallButtons) {
                    val sceneId = if (needSmallButtons) R.id.scene_small else 0
                    sceneManager.cancelAnimation(false, false)
                    sceneManager.forceUpdate = true
                    sceneManager.setScene(sceneId, false, false, -1, -1, false)
                    sceneManager.applyScene(true, AnimTimeHelper.calcAnimTime(0.5f, true), null)
                }
            }
        }
    }

    /**
     * Returns true only when a drag was started.
     */
    override fun onLongClick(view: View): Boolean {
        if (!hintShown) {
            hintShown = true
            val matcher = ViewMatcher(1)

            // The hint view is looked up inside the ancestor matched by ViewMatcher(1), and a
            // ViewActionRunnable is posted on it.
            val hintLayout = AUtils.findAncestor(host, matcher) as FastLayout?
            val hintView = hintLayout?.findChildById(R.id.hint)
            hintView?.postDelayed(ViewActionRunnable(2, hintView), 0)
        }
        if (!dragEnded) {
            // Wrappers built on attach drag their first child with itemMode set, while a
            // ButtonView drags itself with editMode set, so its source is hidden at once instead
            // of faded.
            if ((view is FastLayout) && view.getId() == R.id._dragged_container) {
                startDrag(view[0], view, false, true)
                return true
            } else if (view is ButtonView) {
                startDrag(view, view, true, false)
                return true
            }
        }
        return false
    }

    /**
     * While installed it consumes every event, and it still returns true when no drag is active.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val ds = dragState ?: return true

        when(event.getActionMasked()) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endDrag(this)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The first MOVE only records a reference point, so the copy starts from its start
                // translation and not from the distance already moved.
                if (!ds.touchStarted) {
                    ds.touchStarted = true
                    ds.downX = event.getX()
                    ds.downY = event.getY()
                } else {
                    // The offset from the first move is added to the start translation: start
                    // (40,60), first move at (100,100) and current (130,90) give a translation of
                    // (70,50).
                    val mx: Float = ds.downX - event.getX()
                    val my: Float = ds.downY - event.getY()

                    val newX: Float = ds.startX - mx
                    val newY: Float = ds.startY - my

                    val dView = ds.draggedView
                    dView.setTranslationX(newX)
                    dView.setTranslationY(newY)

                    val target = draggingTarget
                    // Adding containerLocation moves the container-relative translation into the
                    // space of getViewLocation; the rect passed to onDragMove is the copy's bounds
                    // in that space.
                    val delta: PointF = ds.containerLocation
                    val x = newX + delta.x
                    val y = newY + delta.y
                    target?.onDragMove(x, y, (x + dView.getWidth()), (y + dView.getHeight()))
                }

                return true
            }

            else -> {
                return true
            }
        }
    }

    /**
     * On every attach it resolves the container and target, on the first attach it builds the
     * button copies, and then it subscribes to the GUI bus.
     */
    override fun onViewAttachedToWindow(v: View) {
        // With a container id set, the nearest matching ancestor becomes the container if it is a
        // FastLayout; if the container is still unset, the host is used.
        if (draggingContainerId != -1) {
            val hookView = AUtils.findAncestor(host, BehaviorViewMatcher(this, 1))
            if (hookView is FastLayout) {
                draggingContainer = hookView
            }
        }
        if (draggingContainer == null) {
            draggingContainer = host
        }
        val targetId = draggingTargetId
        if (targetId != -1) {
            val target = draggingContainer?.findViewById<View?>(targetId)
            // A target that is also a StateBus supplies the small-buttons state and sends changes
            // of that state to onBusMsg.
            if (target is DragTarget) {
                draggingTarget = target
                if (target is StateBus) {
                    val b = target as StateBus
                    b.getStateMsgBus().subscribe(this)
                    stateBus = b
                }
            } else {
                // Otherwise a warning with the id's entry name, or its hex form, is the only
                // effect.
                var name: String
                if (host == null) {
                    name = "<null view> 0x" + targetId.toHexString()
                } else {
                    try {
                        if (targetId != 0 && targetId != -1) {
                            name = host.getResources().getResourceEntryName(targetId)
                        } else {
                            name = "0x" + targetId.toHexString()
                        }
                    } catch (t: Throwable) {
                        name = "<failed> 0x" + targetId.toHexString()
                    }
                }
                Log.w(TAG, "Bad draggingTarget " + name)
            }
        }

        if (!viewsInitialized) {
            val buttonStyle = buttonStyle
            val textStyle = textStyle

            val context = host.getContext()
            val viewsById = viewsById
            viewsById.clear()
            val isSceneable = host is SceneFastLayout
            val sLayout = if (isSceneable) (host as SceneFastLayout?) else null

            val resIds = resourceIds
            val len = resIds.size
            for (i in 0..<len) {
                val id = resIds.data[i]
                if (id == -1 || id == 0) {
                    continue
                }
                // Each resource gets its own FastLayout wrapper with id _dragged_container, which
                // onLongClick recognises; the wrapper is added to the host before the button is
                // built so the build call can receive it.
                val g = FastLayout(context, null, 0, buttonStyle)
                g.setLayoutParams(FastLayoutParams(context, null, 0, buttonStyle))
                g.setId(R.id._dragged_container)
                host.addView(g)
                try {
                    val graphic = com.google.android.gms.internal.play_billing.c2.А(id, g, sLayout)
                    val btnLP = graphic.getLayoutParams() as FastLayoutParams
                    btnLP.flags = (btnLP.flags and 0x77ffff) or 0x2000000
                    btnLP.gravity = Gravity.CENTER_HORIZONTAL

                    if (sLayout != null) {
                        com.google.android.gms.common.wrappers.u412.x(sLayout, graphic, true)
                    }
                    // The wrapper becomes the long-click host, so the button itself loses both
                    // click and long-click.
                    setupDraggable(graphic, g)

                    // A non-empty content description becomes a FastTextView caption, added to the
                    // same wrapper after the button.
                    val txt = graphic.getContentDescription()
                    if (txt != null && txt.length != 0) {
                        val text = FastTextView(context, null, 0, textStyle)
                        text.setLayoutParams(FastLayoutParams(context, null, 0, textStyle))
                        text.setText(txt)
                        g.addView(text)
                    }
                    viewsById.put((graphic as ButtonView).getButtonId(), graphic)
                } catch (throwable: Throwable) {
                    host.removeView(g)
                    var name: String
                    try {
                        if (id != 0 && id != -1) {
                            name = host.getResources().getResourceEntryName(id)
                        } else {
                            name = "0x" + id.toHexString()
                        }
                    } catch (t2: Throwable) {
                        name = "<failed> 0x" + id.toHexString()
                    }
                    Log.e(TAG, "FAIL resId=" + name, throwable)
                }
            }
            val b = stateBus
            // When the state already asks for small buttons, the layout jumps straight to
            // scene_small.
            if (b != null && b.getBooleanState(R.id.state_small_buttons) && isSceneable) {
                val sceneLayout = host as SceneFastLayout
                sceneLayout.sceneManager.jumpToScene(R.id.scene_small)
            }

            val target = draggingTarget
            if (target != null) {
                val buttons = target.getButtons()
                // Buttons already in the target become their own long-click hosts, and their
                // copies' wrappers in the host drop to 25% alpha.
                for (item in buttons) {
                    val button = item as ButtonView
                    if (button !is View) {
                        Log.w(TAG, "!View button=" + button)
                    } else {
                        val icon = button as View
                        setupDraggable(icon, icon)

                        // Dim the container of a button that is already placed in the target
                        val draggedButton = viewsById.get(button.getButtonId()) as ButtonView?

                        if (draggedButton != null) {
                            ((draggedButton as View).getParent() as View).setAlpha(0.25f)
                        }
                    }
                }
            }
            viewsInitialized = true
        }

        // The returned bus is stored so that detach can unsubscribe from it.
        msgBus = MsgBusHelper.subscribeIfUnbound(v.getContext(), msgBus, R.id.bus_gui, this)
    }

    /**
     * Ends any drag, restores the target's buttons and drops both bus subscriptions; msgBus goes
     * back to NOOP so the next attach subscribes again.
     */
    override fun onViewDetachedFromWindow(v: View) {
        resetDraggables()

        MsgBusHelper.unsubscribeQuietly(msgBus, this)
        msgBus = MsgBus.NOOP

        stateBus?.getStateMsgBus()?.unsubscribe(this)
    }

    /**
     * Undoes setupDraggable for the target's buttons only: each button with a saved ClickableMemo
     * gets its flags back, loses the listener and leaves drag mode. The wrapper copies in the host
     * are left as they are.
     */
    fun resetDraggables() {
        endDrag(this)
        val target = draggingTarget
        if (target != null) {
            val buttons = target.getButtons()
            for (item in buttons) {
                val button = item as ButtonView
                if (button !is View) {
                    Log.w(TAG, "!View button=" + button)
                } else {
                    val icon = button as View
                    val memo = icon.getTag(R.id._clickable_memo) as? ClickableMemo
                    if (memo != null) {
                        icon.setOnLongClickListener(null)
                        icon.setClickable(memo.clickable)
                        icon.setLongClickable(memo.longClickable)
                        icon.setTag(R.id._clickable_memo, null)
                        if (icon is ButtonView) {
                            icon.setDragMode(false)
                        }
                    }
                }
            }
        }
    }

    fun setupDraggable(view: View, host: View) {
        if (view is ButtonView) {
            view.setDragMode(true)
        }

        // Remember the original clickable state only once
        val memo = view.getTag(R.id._clickable_memo) as? ClickableMemo
        // Because the memo is written only when absent, a second call keeps the first flags, and
        // those are the ones resetDraggables restores.
        if (memo == null) {
            view.setTag(R.id._clickable_memo, ClickableMemo(view.isClickable(), view.isLongClickable()))
        }
        view.setClickable(false)
        // When view is its own host it stays long-clickable, so the listener set below can still
        // fire.
        if (view != host) {
            view.setLongClickable(false)
        }

        host.setLongClickable(true)
        host.setOnLongClickListener(this)
    }

    /**
     * Returning false lets the container handle touches normally; drag movement arrives through
     * onTouch.
     */
    override fun interceptTouch(event: MotionEvent?): Boolean {
        return false
    }

    /**
     * Needs draggingContainer, which is set on attach; without it, or if the bitmap call throws,
     * nothing changes and no drag starts.
     */
    fun startDrag(view: View, host: View?, editMode: Boolean, itemMode: Boolean) {
        val container = draggingContainer
        if (container == null) {
            Log.w(TAG, "!draggingContainer")
            return
        }
        val bitmap: Bitmap = try {
            androidx.versionedparcelable.u412.х(view)
        } catch (throwable: Exception) {
            Log.e(TAG, "", throwable)
            return
        }
        val viewXY = PointF()
        AUtils.getViewLocation(view, viewXY)
        val containerXY = PointF()
        AUtils.getViewLocation(container, containerXY)
        // Position relative to the container; for example, a view at (300,500) in a container at
        // (0,200) gives a translation of (300,300).
        val x = viewXY.x - containerXY.x
        val y = viewXY.y - containerXY.y

        val parent = this.host
        // The copy is sized to the bitmap, pinned to the top-left and positioned only through its
        // translation.
        val graphic = DraggedView(parent.getContext())
        val dragLP = FastLayoutParams(bitmap.getWidth(), bitmap.getHeight())
        dragLP.gravity = Gravity.LEFT or Gravity.TOP
        graphic.setLayoutParams(dragLP)
        graphic.setTranslationX(x)
        graphic.setTranslationY(y)

        graphic.setBackground(BitmapDrawable(parent.getResources(), bitmap))

        val resId = if (view is ButtonView) view.getButtonId() else -1

        val dState = DragState(view, itemMode, graphic, x, y, containerXY, resId)
        dragState = dState

        // The copy scales to 1.2, and endDrag cancels this animation through dState.animator.
        val anim = ScaleAnimator(graphic, 1.2f)
        anim.startWith(200L, true, 0.0)
        dState.animator = anim
        // Cancel any touch gesture the container is currently handling
        container.dispatchTouchEvent(
         MotionEvent.obtain(
          SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
          MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0
         )
        )
        // The container stops parent interception and sends its touches to onTouch until endDrag
        // clears both.
        container.requestDisallowInterceptTouchEvent(true)
        container.touchInterceptor = this

        container.setOnTouchListener(this)
        container.addView(graphic)

        // In editMode the source is hidden at once; otherwise it fades to 0.25 over 250 ms.
        if (host != null) {
            if (editMode) {
                host.setAlpha(0f)
            } else {
                val dragSrcFader = AlphaAnimator(host, 0.25f, null)
                dragSrcFader.start(250L)
            }
        }
    }

    companion object {
        val TAG: String = "DraggableSourceBehavior"

        /**
         * Called from onTouch and resetDraggables. With no active drag, only the touch routing is
         * cleared and onDragEnd runs.
         */
        @JvmStatic
        fun endDrag(dsb: DraggableSourceBehavior) {
            val st = dsb.dragState

            val sh = dsb.host
            // Touch routing is cleared on the host and the dragging container, even when no drag
            // is active.
            sh.touchInterceptor = null
            sh.setOnTouchListener(null)
            dsb.draggingContainer?.touchInterceptor = null
            dsb.draggingContainer?.setOnTouchListener(null)
            if (st != null) {
                val view = st.draggedView
                val targetId = st.buttonId

                val targetViewRef = Ref.ObjectRef<View?>()
                val draggingParent = view.getParent() as? ViewGroup

                val endDragCallback = EndDragCallback(st, draggingParent, dsb, 0)
                val dragEndListener = DragEndListener(targetViewRef, st, endDragCallback, dsb)
                // Set before the animations start, and it blocks any later long-click drags.
                dsb.dragEnded = true
                val anim = st.animator
                anim?.cancel()

                val targetRect = dsb.draggingTarget?.getDropRect()

                // A non-empty drop rect is shifted back into container space and the copy is
                // centred on it: center (500,300), container at (0,200) and a 100x80 copy give
                // (450,60).
                if (targetRect != null && !targetRect.isEmpty()) {
                    val totalOffset = st.containerLocation
                    targetRect.offset(-totalOffset.x, -totalOffset.y)

                    val x = targetRect.centerX() - view.getWidth() / 2
                    val y = targetRect.centerY() - view.getHeight() / 2

                    TranslateAnimator(view, x, y, dragEndListener).start(200L)
                    ScaleAnimator(view, 1f).start(200L)
                    // The matching target button is hidden and made draggable, and targetViewRef
                    // passes it on to DragEndListener.
                    val targetView = dsb.draggingTarget?.findButton(targetId) as? View
                    targetViewRef.element = targetView
                    if (targetView != null) {
                        targetView.setAlpha(0f)
                        dsb.setupDraggable(targetView, targetView)
                    }
                } else {
                    // Without a drop rect, a drag with fromContainer set slides back to its start;
                    // any other drag fades out in 100 ms and its button is removed from the
                    // target.
                    if (st.fromContainer) {
                        TranslateAnimator(view, st.startX, st.startY, dragEndListener).start(200L)
                    } else {
                        val dragSrcFader = AlphaAnimator(view, 0f, dragEndListener)
                        dragSrcFader.start(100L)
                        dsb.draggingTarget?.removeButton(targetId)
                    }
                }
                // Cleared at once, so onTouch and any repeated endDrag ignore the finishing
                // animation.
                dsb.dragState = null
            }

            dsb.draggingTarget?.onDragEnd()
        }
    }
}
