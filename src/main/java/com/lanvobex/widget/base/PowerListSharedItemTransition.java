/*
 * Runs a transition between two layout states in which one item is shared by both. startTransition
 * resolves the item's position in the current layout and maps it into the target, either by
 * aligning the same adapter or by looking up the item's id. It then starts the touch tracker and
 * lays out both states. When exactly one of the two layouts is flagged and both holders are found,
 * alignSharedItem lines up the shared item in the slidable layout. In transition state 2 the
 * shared item's layout is copied across and its view is hidden until finishTransition shows it
 * again. The nested subclasses turn off flagging and replace the alignment with plain slide
 * offsets.
 */
package com.lanvobex.widget.base;

import internal.ItemLayout;
import internal.ItemHolder;
import internal.IdProvider;
import internal.FixedLayout;
import internal.FlaggedLayout;
import internal.RangeAdapter;
import internal.ScrollAdapter;
import internal.ListAdapter;
import internal.ListState;
import internal.TransitionListener;
import internal.StyledListAdapter;
import internal.ReusableLayout;
import internal.ViewCompatHelper;
import internal.TransitionRequest;
import internal.SlidableLayout;
import internal.LayoutState;

import android.view.View;

public class PowerListSharedItemTransition extends PowerListTransitionBase implements TransType$TransTypeSharedItem {

  /**
   * sharedHolder, sharedView and position are set together when the view is hidden and cleared
   * together in finishTransition.
   */
  public ItemHolder sharedHolder;
  public View sharedView;
  /**
   * Layout position of the shared holder when its view was hidden; finishTransition shows the view
   * again only if the holder is still there.
   */
  public int position;

  /**
   * Passed to the touch tracker as the transition direction; the subclass constructors set it.
   */
  public boolean forward = true;

  @Override
  public final boolean startTransition(final PowerList list, final TransitionRequest ti, int itemAdapterPosition, int headerHolderPosition,
   boolean showMargins, final boolean useShadow, TransitionListener l) {
    if (ti == null) {
      return false;
    }

    delegate = l;

    LayoutState cls = (LayoutState)list.currentState.layout;
    LayoutState nls = (LayoutState)ti.layout;
    if (cls == null) {
      return false;
    }

    if (itemAdapterPosition == -1) {
      // With no item given, a flagged layout's flagged position is used, otherwise the layout's
      // own position.
      itemAdapterPosition = cls instanceof FlaggedLayout ? ((FlaggedLayout)cls).flaggedPosition : cls.position;
    }

    ListAdapter from = list.getLayoutProvider();
    ListAdapter to = (ListAdapter)ti.adapter;
    // With the same adapter, the target layout is aligned to the same position at the current
    // state's offset, and the target position equals the item position.
    if (from == to) {
      nls.alignTo(itemAdapterPosition, itemAdapterPosition, PowerList.getStateOffset(list.currentState), 0, 0, list);
      headerHolderPosition = itemAdapterPosition;
    } else if (headerHolderPosition == -1) {
      ListAdapter a = (ListAdapter)list.currentState.adapter;
      if (a instanceof IdProvider) {
        long id = ((IdProvider)a).getItemId(itemAdapterPosition);
        if (id != 0L) {
          if (to instanceof RangeAdapter) {
            headerHolderPosition = ((RangeAdapter)to).findPosition(id,
             itemAdapterPosition, nls.position, nls.offsetY, true);
          }
        }
      }
    }
    if (!list.touchTracker.startTransition(ti, forward, showMargins, useShadow, this)) {
      delegate = null;
      return false;
    }

    boolean started = false;
    LayoutState flayout = (LayoutState)list.currentState.layout, tlayout = (LayoutState)list.nextState.layout;
    if (flayout != null && tlayout != null) {
      int state = list.transitionState;
      // Only transition states 1 and 2 are set up; any other state leaves started false and clears
      // the delegate below.
      if (state == 2 || state == 1) {
        // showMargins is passed as the current layout's forward flag.
        setItemFlag(flayout, tlayout, showMargins);

        setItemPosition(list, tlayout, headerHolderPosition);
        list.layoutAndNotify(true, false);

        final ListState nextState = list.nextState;
        // The state is read again because the layout pass above can change it.
        if ((state = list.transitionState) == 1 || state == 2) {
          final LayoutState currentLayoutState = list.getCurrentLayoutState();
          final LayoutState nextLayoutState = list.getNextLayoutState();

          if (nextLayoutState != null) {
            final boolean forwardFlag = (LayoutState)nextState.layout instanceof FlaggedLayout;
            final boolean reverseFlag = currentLayoutState instanceof FlaggedLayout;

            // Sharing needs exactly one flagged layout: both flagged or neither flagged skips the
            // holder lookup.
            final boolean canShare = forwardFlag && reverseFlag;
            final ItemHolder currentHeaderHolder, nextHeaderHolder;
            boolean shareReady = (forwardFlag || reverseFlag) && !canShare;
            if (shareReady) {
              currentHeaderHolder = list.findItemHolder(currentLayoutState, itemAdapterPosition);
              nextHeaderHolder = list.findItemHolder(nextLayoutState, headerHolderPosition);
              shareReady = currentHeaderHolder != null && nextHeaderHolder != null;
              if (shareReady) {
                // When the next layout is flagged, the current one must be slidable, and the next
                // header holder is aligned against the current one; the else branch mirrors this.
                if (forwardFlag) {
                  shareReady = currentLayoutState instanceof SlidableLayout;
                  if (shareReady) {
                    alignSharedItem(nextLayoutState, (SlidableLayout)currentLayoutState, list, nextHeaderHolder, currentHeaderHolder);
                    shareReady = true;
                  }
                } else {
                  shareReady = nextLayoutState instanceof SlidableLayout;
                  if (shareReady) {
                    alignSharedItem(currentLayoutState, (SlidableLayout)nextLayoutState, list, currentHeaderHolder, nextHeaderHolder);
                    shareReady = true;
                  }
                }
              }
            } else {
              currentHeaderHolder = nextHeaderHolder = null;
            }

            // Without a shared item, fixed target layouts reset any reusable layouts, and other
            // targets get zero slide offsets with an animated start.
            if (!shareReady) {
              if (nextLayoutState instanceof FixedLayout) {
                if (currentLayoutState instanceof ReusableLayout) {
                  ((ReusableLayout)currentLayoutState).reset();
                }
                if (nextLayoutState instanceof ReusableLayout) {
                  ((ReusableLayout)nextLayoutState).reset();
                }
              } else {
                PowerListTransitionBase
                 .translateItems(currentLayoutState, nextLayoutState, 0, 0, 0, 0, true, false);
              }
            } else if (state == 2) {
              // Back means only the current layout is flagged, so the shared item belongs to the
              // next layout.
              boolean isBack = reverseFlag && !forwardFlag;

              // Runs once per transition, and only when both holders sit at the same layout
              // position.
              if (sharedView == null && currentHeaderHolder.layoutPosition == nextHeaderHolder.layoutPosition) {
                final ListAdapter na = (ListAdapter)list.nextState.adapter;
                if (na instanceof ScrollAdapter) {
                  final View itemView = currentHeaderHolder.itemView;
                  if (itemView != null) {
                    ((StyledListAdapter)na).bindView(itemView, nextHeaderHolder.layoutPosition, nextHeaderHolder.adapterPosition);
                  }
                }

                LayoutState ls = !isBack ? currentLayoutState : nextLayoutState;
                ItemHolder itemHolder = !isBack ? currentHeaderHolder : nextHeaderHolder;
                ItemHolder prevHolder = !isBack ? nextHeaderHolder : currentHeaderHolder;

                int sharedIndex = ls.index;
                ItemLayout sharedLayout = itemHolder.getLayout(sharedIndex);
                if (sharedLayout != null) {
                  // Copies the shared item's layout into the other holder at the same index, so
                  // both holders place the view at the same spot.
                  prevHolder.obtainLayout(sharedIndex).copyFrom(sharedLayout);
                }

                if (!isBack) { // swap views between the holders
                  View currentView = itemHolder.resetState(), nextView = prevHolder.resetState();
                  prevHolder.attachView(currentView, prevHolder.layoutPosition, prevHolder.adapter);
                  itemHolder.attachView(nextView, itemHolder.layoutPosition, itemHolder.adapter);
                }

                // Saved so finishTransition can check the holder has not moved.
                position = itemHolder.layoutPosition;

                sharedView = itemHolder.itemView;
                list.beginLayout();
                // The shared view is removed from layout for the transition and restored in
                // finishTransition.
                sharedView.setVisibility(View.GONE);
                sharedHolder = itemHolder;
                list.endLayout();
              }
            }
          }
        }

        // A final layout pass applies the flags, offsets and view swaps made above.
        list.layoutAndNotify(false, true);
        started = true;
      }
    }

    if (!started) {
      delegate = null;

      return false;
    }
    return true;
  }

  /**
   * The current layout takes the given flag, while the next flagged layout always gets false.
   */
  public void setItemFlag(LayoutState cls, LayoutState nls, boolean isforward) {
    if (cls instanceof FlaggedLayout) {
      ((FlaggedLayout)cls).forward = isforward;
    }
    if (nls instanceof FlaggedLayout) {
      ((FlaggedLayout)nls).forward = false;
    }
  }

  /**
   * Assigns the shared item's center and tempo in the slidable layout so both items line up.
   */
  public void alignSharedItem(LayoutState cls, SlidableLayout ls, PowerList list, ItemHolder itemHolder, ItemHolder prevHolder) {
    ItemLayout prevLayout = prevHolder.getLayout(((LayoutState)ls).index);
    ViewCompatHelper.fixNullLayout(prevLayout);
    ItemLayout itemLayout = itemHolder.getLayout(cls.index);
    ViewCompatHelper.fixNullLayout(itemLayout);

    // Example: itemLayout 100..200 and prevLayout 300..350 give tempo 100 / 50 = 2, centers 150 and
    // 325, so nexty = 175 / 2 + 325 = 412.5.
    int sprev = itemLayout.bottom, peprev = itemLayout.top, snext = prevLayout.bottom, penext = prevLayout.top;
    float tempo = (float)(sprev - peprev) / (snext - penext);

    final float pcenterprevY = (peprev + sprev) / 2F;
    final float pcenternextY = (penext + snext) / 2F;

    // Finds the prev holder's item inside the slidable layout, so alignItem moves that item to the
    // computed center at the given tempo.
    int vidx = ls.indexOfItem(prevHolder.adapterPosition, prevLayout);
    final float nexty = (pcenternextY - pcenterprevY) / tempo + (prevLayout.top + prevLayout.bottom) / 2F;

    ls.alignItem(vidx, nexty, tempo);
  }

  /**
   * Leaves the layouts' flags unchanged and slides the layouts instead of aligning the shared
   * item.
   */
  public static class PowerListSharedMoveItemTransitionBase extends PowerListSharedItemTransition {
    public boolean horizontalMove;

    @Override
    public final void setItemFlag(LayoutState cls, LayoutState nls, boolean isforward) {
    }

    @Override
    public final void alignSharedItem(LayoutState cls, SlidableLayout ls, PowerList list, ItemHolder itemHolder, ItemHolder prevHolder) {
      // A horizontal move shifts by the list width, negated when moving forward; for example,
      // width 1080 forward gives -1080. Without a horizontal move the offset is 0 and only the
      // vertical half-height shift applies.
      int ofs = horizontalMove ? list.getWidth() : 0;
      if (forward) {
        ofs = -ofs;
      }
      // The slidable layout starts at (ofs, 0), animated, and the other layout goes to (ofs,
      // -height / 2) without animation.
      translateItems((LayoutState)ls, cls, ofs, 0, ofs, -cls.bounds.height() / 2, true, false);
    }
  }

  public static class PowerListSharedMoveDownReverseItemTransition extends PowerListSharedMoveItemTransitionBase {
    public PowerListSharedMoveDownReverseItemTransition() {
      forward = false;
      horizontalMove = true;
    }
  }

  public static class PowerListSharedMoveDownForwardItemTransition extends PowerListSharedMoveItemTransitionBase {
    public PowerListSharedMoveDownForwardItemTransition() {
      forward = true;
      horizontalMove = true;
    }
  }

  /**
   * These keep the defaults, forward true and horizontalMove false, so only the vertical shift
   * applies.
   */
  public static class PowerListSharedMoveUpItemTransition extends PowerListSharedMoveItemTransitionBase {}

  public static class PowerListSharedMoveDownItemTransition extends PowerListSharedMoveItemTransitionBase {}

  @Override public final void finishTransition(PowerList list, boolean endState) {
    if (sharedView != null) {
      ItemHolder sharedHolder = this.sharedHolder;
      // The view is made visible again only when its holder was not recycled and still holds the
      // saved layout position. Otherwise the references are dropped and the visibility is left as
      // it is.
      if (sharedView != null && !sharedHolder.isRecycled && sharedHolder.layoutPosition == position) {
        list.beginLayout();
        sharedView.setVisibility(View.VISIBLE);
        list.endLayout();
        sharedView = null;
        this.sharedHolder = null;
        position = -1;
      } else if (sharedView != null) {
        sharedView = null;
        position = -1;
        this.sharedHolder = null;
      }
    }

    super.finishTransition(list, endState);
  }
}
