/*
 * Swipe transitions for forward and back navigation, each with a fixed direction. startTransition
 * passes the request to prepareTransition with that direction. animateViews only switches both
 * layouts to animation mode 1.
 */
package com.lanvobex.widget.base;

import internal.Animatable;
import internal.TransitionListener;
import internal.TransitionRequest;
import internal.LayoutState;

public abstract class PowerListSwipeMoveTransitionBase extends PowerListHeaderToItemTransitionBase {
  /**
   * Set once by each subclass constructor: true for forward navigation, false for back.
   */
  public final boolean forward;

  public PowerListSwipeMoveTransitionBase(boolean forward) {
    this.forward = forward;
  }

  @Override public final boolean startTransition(PowerList list, TransitionRequest ti, int headerPosition, int itemPosition, boolean closeList, boolean scrollbarOnLeft,
   TransitionListener l) {
    // The header position is not used; only the item position is passed on.
    return prepareTransition(list, ti, l, forward, itemPosition, closeList, scrollbarOnLeft);
  }

  @Override public final void animateViews(PowerList list, LayoutState current, LayoutState next,
   boolean showHeader, boolean toItem, int ox, int oy, int pTouchX, int pTouchY) {

    // The offsets, touch points and flags are ignored; only layouts that are Animatable change.
    if (current instanceof Animatable) {
      ((Animatable)current).animationMode = 1;
    }
    if (next instanceof Animatable) {
      ((Animatable)next).animationMode = 1;
    }
  }

  public static class PowerListForwardSwipeMoveTransition extends PowerListSwipeMoveTransitionBase
   implements TransType$TransTypeForwardNavigation {
    public PowerListForwardSwipeMoveTransition() {
      super(true);
    }
  }

  public static class PowerListBackSwipeMoveTransition extends PowerListSwipeMoveTransitionBase
   implements TransType$TransTypeBackNavigation {
    public PowerListBackSwipeMoveTransition() {
      super(false);
    }
  }

}
