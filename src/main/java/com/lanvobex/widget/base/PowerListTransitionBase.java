/*
 * Shared base for list transitions. It forwards listener callbacks to a delegate, which is dropped
 * once finishTransition has been forwarded. onFling decides whether a transition commits from the
 * fling speed and the scrolled fraction. The static helpers set slide offsets, build a zoom clip
 * rect from a header's bounds and move a layout to an adapter position.
 */
package com.lanvobex.widget.base;

import internal.TransitionHandler;
import internal.Animatable;
import internal.TransitionListener;
import internal.SlidableLayout;
import internal.LayoutState;

import android.graphics.Rect;

public abstract class PowerListTransitionBase implements TransitionHandler, TransitionListener {
  /**
   * Listener that receives forwarded events; null means events are not forwarded.
   */
  public TransitionListener delegate;

  @Override
  public final void cancelTouch(PowerList list) {
    list.touchTracker.updateTouch(false, false, false, true, 0.0F, 0.0F);
  }

  @Override
  public void onTransitionEnd(PowerList list, boolean endState) {
    TransitionListener l = delegate;
    if (l != null) {
      l.onTransitionEnd(list, endState);
    }
  }

  @Override
  public final void onItemsChanged(PowerList list, LayoutState cls, LayoutState nls, boolean visible, boolean preInit) {
    TransitionListener l = delegate;
    if (l != null) {
      l.onItemsChanged(list, cls, nls, visible, preInit);
    }
  }

  @Override
  public void finishTransition(PowerList list, boolean endState) {
    TransitionListener l = delegate;
    if (l != null) {
      l.finishTransition(list, endState);
      // Cleared after forwarding, so the delegate hears finishTransition at most once.
      delegate = null;
    }
  }

  /**
   * Decides from the fling velocity and the scroll fraction whether the transition completes.
   */
  @Override
  public void onFling(PowerList list, float velocityY, float velocityYRaw) {
    // Converts the velocity to dp per second using the display density.
    float velocityYDp = velocityY / list.getResources().getDisplayMetrics().density;
    float fraction = list.scrollFraction;
    boolean reverse = list.transitionReverse;

    boolean commit = true;
    // A fast fling commits only in the transition's direction: without reverse, -600 commits and
    // +600 cancels. A slower fling commits only past 0.3 of the scroll.
    if (Math.abs(velocityYDp) >= 500.0F) {
      // A fast fling commits only when it goes in the transition's direction
      if (reverse ? !(velocityYDp >= 500.0F) : !(velocityYDp <= -500.0F)) {
        commit = false;
      }
      if (!reverse) {
        // For a fast fling without reverse, the raw velocity's sign is flipped.
        velocityYRaw = -velocityYRaw;
      }
    } else if (!(fraction > 0.3F)) {
      commit = false;
    }
    // Near either end no velocity is passed on: above 0.8 when committing, below 0.2 when
    // cancelling; for example, fraction 0.9 with commit gives 0.
    float velocity = (commit ? fraction > 0.8F : fraction < 0.2F) ? 0.0F : velocityYRaw;
    list.touchTracker.updateTouch(commit, true, false, true, commit ? list.getSecondaryFlingFactor()
     : list.getDefaultFlingFactor(), velocity);
  }

  public static void translateItems(LayoutState fromLayout, LayoutState toLayout, int startX, int startY, int endX, int endY,
   boolean animateStart, boolean animateEnd) {
    // Only slidable layouts are moved; any other layout is left as it is.
    if (fromLayout instanceof SlidableLayout) {
      ((SlidableLayout)fromLayout).setSlideOffset(startX, startY, animateStart);
    }
    if (toLayout instanceof SlidableLayout) {
      ((SlidableLayout)toLayout).setSlideOffset(endX, endY, animateEnd);
    }
  }

  public static void setAnimRect(Animatable anim, int headerLeft, int headerTop, int headerRight, int listWidth,
   int listHeight) {
    final boolean isLeft = anim instanceof Animatable && anim.spanCount == 1;
    final int staticY = anim instanceof Animatable ? anim.staticY : 0;

    Rect animRect = new Rect();
    // Scales the list by its width over the header's right edge, at least 2. For example, width
    // 1000 and header right 300 give about 3.33. A header left of 100 then puts the rect's left at
    // -333, so the header's left edge lands at the origin.
    float fractionScale = (float)listWidth / headerRight;
    if (fractionScale < 2) {
      fractionScale = 2;
    }

    int right = (int)(0.5F + fractionScale * listWidth);
    int bottom = (int)(0.5F + fractionScale * listHeight);

    float fx = fractionScale * (headerTop - staticY);

    int containerLeft = 0;
    int containerTop = 0;
    int x1 = containerLeft - (int)(fractionScale * headerLeft);

    int y1 = containerTop - (int)fx;
    // A single-span layout keeps its left edge at the container's left.
    if (isLeft) {
      x1 = containerLeft;
    }
    animRect.set(x1, y1, x1 + right, y1 + bottom);

    Rect clip = anim.clipRect;
    if (clip == null) {
      clip = new Rect();
      anim.clipRect = clip;
    }
    clip.set(animRect.left, animRect.top, animRect.right, animRect.bottom);
    anim.animationMode = 2;
  }

  public static void setItemPosition(final PowerList list, LayoutState ls, int itemAdapterPosition) {
    // -1 leaves the layout in place; otherwise the offset comes from the next state in transition
    // state 2 and from the current state in any other state.
    if (itemAdapterPosition != -1) {
      ls.moveToPosition(itemAdapterPosition, list.transitionState == 2 ? PowerList.getStateOffset(list.nextState)
       : PowerList.getStateOffset(list.currentState), list, true);
    }
  }
}
