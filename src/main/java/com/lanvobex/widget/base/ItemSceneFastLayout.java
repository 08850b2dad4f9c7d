/*
 * Scene layout that exposes navigation by child index through the state animator inherited from
 * its parent class. Position reads, scroll requests, relative scrolling and enabling of user
 * scrolling all delegate to that one animator, so this class keeps no state of its own.
 */
package com.lanvobex.widget.base;

import internal.SceneItemView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link SceneFastLayout} whose scene position can be navigated through {@link SceneItemView}.
 */
public class ItemSceneFastLayout extends SceneFastLayout implements SceneItemView {

    /*Construction*/

    public ItemSceneFastLayout(Context context) {
        super(context, null, 0, 0);
    }

    public ItemSceneFastLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemSceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
    }

    public ItemSceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /*Getters/Setters*/

    @Override
    public final int getPosition() {
        return stateAnimator.position;
    }

    /*Overrides*/

    @Override
    public final boolean tryScrollTo(int child, int offset, int animTimeMs) {
        // Unlike scrollTo, this passes true as the second moveTo flag. It reports success only
        // when moveTo returns 1; any other result counts as not scrolled.
        return stateAnimator.moveTo(child, true, false, offset, animTimeMs, false) == 1;
    }

    @Override
    public void scrollTo(int child, int offset, int animTimeMs) {
        // Fire-and-forget variant: the result of moveTo is discarded.
        stateAnimator.moveTo(child, false, false, offset, animTimeMs, false);
    }

    @Override
    public final void setInteractive(boolean interactive) {
        stateAnimator.setScrollEnabled(interactive);
    }

    @Override
    public final void scrollBy(float deltaRel) {
        stateAnimator.scrollBy(deltaRel, false, 0, 0f);
    }
}
