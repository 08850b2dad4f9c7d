package com.lanvobex.widget.base;

import internal.ItemHolder;
import internal.ListUtils;
import internal.TouchableList;
import internal.VisibilityAnimator;
import internal.ViewAnimation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;

/**
 * Drag handle {@link View} for list rows.
 * <p>
 * Visibility changes can be animated: when showing, the view is made VISIBLE at alpha 0 before the animator starts, when hiding, the
 * animator starts from alpha 1. The animator is given the target visibility.
 * <p>
 * Clicks are ignored.
 */
public final class DragHandler extends FastButton {

    /**
     * Only created when animating.
     */
    public VisibilityAnimator animator;

    /* Construction */

    public DragHandler(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
    }

    public DragHandler(Context context) {
        super(context, null, R.attr.EqParamDragHandler, 0);
    }

    /* Public API */

    /**
     * Sets the visibility with animation if it's a change from/to the VISIBLE state. <br>
     * Setting to same visibility state, or with zero duration, does a {@link #setVisibility(int)} call instead.
     *
     * @param state   target visibility
     * @param animTimeMs - transition/animation duration
     */
    public void setVisibilityAnimated(final int state, final int animTimeMs) {
        // Zero duration skips animation. setVisibility also cancels any fade still running.
        if (animTimeMs == 0) {
            setVisibility(state);
            return;
        }

        final int visibility = getVisibility();

        final boolean isVisible = visibility == VISIBLE;
        // Only a change into or out of VISIBLE is faded. INVISIBLE to GONE, for example, is
        // applied at once.
        if (isVisible == (state == VISIBLE)) {
            setVisibility(state);
            return;
        }

        VisibilityAnimator animator = this.animator;
        if (animator == null) {
            animator = this.animator = new VisibilityAnimator(this);
        } else {
            // A reused animator is cancelled first, so an earlier fade cannot end and apply its
            // old target over the new one.
            animator.cancel();
        }

        animator.targetVisibility = state;

        if (!isVisible) {
            // Alpha goes to 0 before the view turns VISIBLE, so no frame shows it opaque. super is
            // called because this class's override would cancel the animator.
            setAlpha(0);
            super.setVisibility(VISIBLE);

            // A GONE view took no space, so the parent must lay out again to make room for it.
            if (visibility == View.GONE) Utils.requestLayout((View)getParent());
        } else {
            setAlpha(1);
        }

        // The second argument is true when fading in.
        animator.start(animTimeMs, !isVisible);
    }

    /*Overrides*/

    @Override
    public void onDetachedFromWindow() {
        // A detached view can't keep animating, so the animator is released here.
        final ViewAnimation animator = this.animator;
        if (animator != null) animator.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(final int visibility) {
        final ViewAnimation animator = this.animator;
        if (animator != null) animator.cancel(); // cancel any running animation
        super.setVisibility(visibility);
    }

    /**
     * Ignore clicks on this view
     * @return false
     */
    @Override
    public boolean performClick() { //not calling super, clicks are ignored
        return false;
    }

    /**
     * On touch down, notifies the containing list that the item of this row was touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            final PowerList powerList = ListUtils.findList(this, false);
            if (powerList instanceof TouchableList) {
                ItemHolder holder = powerList.getItemForView((View)getParent());
                if (holder != null) {
                    ((TouchableList)powerList).onItemTouched(holder);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
