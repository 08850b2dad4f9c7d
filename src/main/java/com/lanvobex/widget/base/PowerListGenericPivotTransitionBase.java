/*
 * Pivot transition whose direction is fixed at construction by the two nested subclasses, one
 * forward and one back. start asks the list's touch tracker to begin, then translates the current
 * and next layout items with zero offsets. The direction flags it passes come from the
 * constructor, while the forward argument of start goes only to the tracker.
 */
package com.lanvobex.widget.base;

import internal.LayoutItem;
import internal.TransitionDelegate;
import internal.TransitionItem;

/**
 * Pivot-like transition which translates the current and the next layout items, forward or back.
 */
public abstract class PowerListGenericPivotTransitionBase extends PowerListTransitionBase {

    /*State*/

    public final boolean forward;

    /*Construction*/

    public PowerListGenericPivotTransitionBase(boolean forward) {
        this.forward = forward;
    }

    /*Overrides*/

    @Override
    public final boolean start(final PowerList list, final TransitionItem transitionItem, int transDirection, int changeIndex, boolean forward,
            boolean closeList, TransitionDelegate delegate) {
        this.delegate = delegate;
        if (transitionItem != null && list.touchTracker.begin(transitionItem, true, forward, closeList, this)) {

            final LayoutItem currentItem = (LayoutItem) list.currentHolder.item;

            final LayoutItem destItem = list.getNextLayoutState();

            // The last two flags are true then false for the back variant, and false then true for
            // the forward variant.
            translateItems(currentItem, destItem, 0, 0, 0, 0, !this.forward, this.forward);

            return true;
        } else {
            // Cleared so that a refused start leaves no delegate behind.
            this.delegate = null;
        }
        return false;
    }

    /*Inner classes*/

    public static class PowerListForwardGenericPivotTransition extends PowerListGenericPivotTransitionBase
        implements TransType$TransTypeForwardNavigation {
        public PowerListForwardGenericPivotTransition() {
            super(true);
        }
    }

    public static class PowerListBackGenericPivotTransition extends PowerListGenericPivotTransitionBase
        implements TransType$TransTypeBackNavigation {
        public PowerListBackGenericPivotTransition() {
            super(false);
        }
    }
}
