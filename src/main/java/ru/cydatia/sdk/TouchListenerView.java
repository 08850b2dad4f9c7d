/*
 * Layout that feeds its touch events to a process-wide TouchDispatcher held in the static
 * touchHandler field, then forwards each event to the first child of its FrameLayout parent. An
 * event counts as consumed only when a handler is set and no exception occurs.
 */
package ru.cydatia.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class TouchListenerView extends LinearLayout {
    public static TouchDispatcher touchHandler = null;

    public TouchListenerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        TouchDispatcher handler = touchHandler;
        // With no handler, returning false leaves the event unconsumed.
        if (handler == null) {
            return false;
        }

        try {
            handler.handleTouchEvent(ev);

            // pass the event on to the first child of the parent layout
            FrameLayout parent = (FrameLayout) getParent();
            invalidate();
            View v = parent.getChildAt(0);
            v.dispatchTouchEvent(ev);
        } catch (Exception err) {
            TracerLog.logError("TouchListenerView: can't process event",err);
            return false;
        }
        return true;
    }

}
