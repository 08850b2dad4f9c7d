/*
 * Fade transition. Once the list's touch tracker accepts it, it releases the current and the next
 * layout items if they are releasable. When no item is given or tracking is refused, it returns
 * false and keeps no delegate.
 */
package com.lanvobex.widget.base;

import internal.LayoutItem;
import internal.Releasable;
import internal.TransitionDelegate;
import internal.TransitionItem;

/**
 * Fade transition; releases the current and the next layout items once touch tracking begins.
 */
public class PowerListGenericFadeTransition extends PowerListTransitionBase implements TransType$TransTypeFade {

    @Override
    public boolean start(PowerList list, TransitionItem transitionItem, int transDirection, int changeIndex, boolean forward,
            boolean closeList, TransitionDelegate delegate) {
        // The delegate is stored before begin, so it is already set when this object is handed to
        // the tracker. It is cleared again on refusal.
        this.delegate = delegate;
        if (transitionItem != null && list.touchTracker.begin(transitionItem, true, forward, closeList, this)) {
            LayoutItem currentItem = (LayoutItem) list.currentHolder.item;
            LayoutItem destItem = list.getNextLayoutState();

            if (currentItem instanceof Releasable) ((Releasable)currentItem).release();
            if (destItem instanceof Releasable) ((Releasable)destItem).release();

            return true;
        } else {
            this.delegate = null;
            return false;
        }
    }
}
