/*
 * Moves a list item into the header of a target layout while the list transitions between layout
 * states. startTransition registers with the touch tracker and places the target layout at
 * position 0. It then hands the item's view to the target layout's transition slot through
 * prepareTransitionView and records that view's bounds. When both layouts have slots, it copies
 * the current header's title and item layouts into the target header holder and lines up the back
 * decor with the title. The fields carry state from startTransition to finishTransition, which
 * restores the hidden title. onTransitionEnd with a false end state re-finds the item holder from
 * the saved ItemInfo.
 */
package com.lanvobex.widget.base;

import internal.ItemLayout;
import internal.ItemHolder;
import internal.AdapterBinder;
import internal.HeaderLayout;
import internal.ListOwner;
import internal.ListAdapter;
import internal.StateItem;
import internal.ItemBackDecor;
import internal.ItemDecorView;
import internal.SkinnableItem;
import internal.PressedStateAnimator;
import internal.ViewCompatHelper;
import internal.TransitionRequest;
import internal.Animatable;
import internal.ItemStyle;
import internal.TransitionListener;
import internal.StyledListAdapter;
import internal.ItemInfo;
import internal.ExtendedLayout;
import internal.TransitionSlot;
import internal.LayoutState;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.equalizer.R;
import com.lanvobex.widget.player.list.AAItemView;

public class PowerListItemToHeaderTransition extends PowerListTransitionBase implements TransType$TransTypeItemToHeader {
  /**
   * Assigned only when startTransition succeeds; refreshItemHolder does nothing while it is null.
   */
  public PowerList transitionList;
  public ItemHolder itemHolder;
  public View headerView;
  /**
   * Stores the layout position in top, the adapter position in left and the child index in index,
   * in the order refreshItemHolder passes them back to findHolderAt.
   */
  public ItemInfo itemInfo;

  public ItemBackDecor backDecor;
  public FastButton headerButton;
  public Rect headerRect;

  public FastTextView titleView;
  /**
   * Visibility the real title had before it was hidden; finishTransition puts it back.
   */
  public int savedTitleVisibility;

  @Override
  public final boolean startTransition(final PowerList list, final TransitionRequest ti, int itemAdapterPosition, final int headerHolderPosition,
   boolean showMargins, final boolean useShadow, TransitionListener l) {
    if (ti == null) {
      return false;
    }

    // Set before the touch tracker receives this object, so the base class can forward listener
    // events; cleared again if the tracker refuses.
    delegate = l;

    final LayoutState curLayoutState = list.getCurrentLayoutState();
    View transitionHeaderView = null;
    // An adapter position of -1 means there is no item to move, so the handoff into the header is
    // skipped.
    final ItemHolder holder = itemAdapterPosition != -1 ? list.findItemHolder(curLayoutState, itemAdapterPosition) : null;
    final LayoutState targetLayoutState = (LayoutState)ti.layout;
    final ListAdapter targetAdapter = (ListAdapter)ti.adapter;

    if (!list.touchTracker.startTransition(ti, true, showMargins, useShadow, this)) {

      delegate = null;

      return false;
    }

    // Moves the target layout to adapter position 0, which the handoff check below requires, and
    // lays it out so its slot and header views exist.
    setItemPosition(list, targetLayoutState, 0);
    list.layoutAndNotify(true, false);

    // These stay 0 when no view is handed over, so the slide below is only half the current height
    // and any clip rect starts at the origin.
    int headerTop = 0;
    int headerLeft = 0;
    int headerWidth = 0;
    int headerHeight = 0;

    // Get and save headerHolder and its bounds if the item can be moved into the target header
    if (holder != null && targetLayoutState instanceof ExtendedLayout) {
      ExtendedLayout efl = ((ExtendedLayout)targetLayoutState);
      // The item is handed over only when the target layout allows transitions, is animating and
      // sits at position 0.
      if (efl.isTransitionEnabled() && efl.isAnimating() && targetLayoutState.position == 0) {
        View itemView = holder.itemView;
        if (itemView != null) {
          itemInfo = new ItemInfo();
          itemInfo.top = holder.layoutPosition;
          itemInfo.index = list.indexOfChild(itemView);
          itemInfo.left = holder.adapterPosition;

          itemHolder = holder;
          // Returns null whenever the view cannot be handed over, leaving headerView null and the
          // bounds at 0.
          transitionHeaderView = prepareTransitionView(list, holder, targetLayoutState, targetAdapter);
          headerView = transitionHeaderView;
          if (transitionHeaderView != null) {
            // getX and getY include the view's translation and are truncated to whole pixels.
            headerLeft = (int)transitionHeaderView.getX();
            headerTop = (int)transitionHeaderView.getY();
            headerWidth = transitionHeaderView.getWidth();
            headerHeight = transitionHeaderView.getHeight();
          }
        }
      }
    }

    final boolean realHeaderExists = curLayoutState instanceof ExtendedLayout && targetLayoutState instanceof ExtendedLayout;

    if (realHeaderExists) {
      final TransitionSlot currentSlot = ((ExtendedLayout)curLayoutState).getSlot();
      final TransitionSlot targetSlot = ((ExtendedLayout)targetLayoutState).getSlot();

      if (currentSlot != null && currentSlot.isReady() && targetSlot != null) {
        final ItemHolder currentHeaderHolder = currentSlot.targetHolder;
        final View currentHeaderView = currentHeaderHolder.itemView;
        // The layout index toggles between 0 and 1, so index 0 gives 1 and any other index gives
        // 0.
        final int otherIndex = curLayoutState.index == 0 ? 1 : 0;
        final ItemLayout headerLayout = currentHeaderHolder.obtainLayout(curLayoutState.index);
        final FastTextView fastTitleView = (FastTextView)currentHeaderView.findViewById(R.id.title);

        if (fastTitleView != null) {
          final ItemHolder targetHeaderHolder = targetSlot.headerHolder;
          if (targetHeaderHolder != null && !targetHeaderHolder.isRecycled) {
            ViewGroup transitionView = (ViewGroup)targetHeaderHolder.itemView;
            if (transitionView != null) {
              // Setting titleView also marks that finishTransition must restore the saved
              // visibility.
              savedTitleVisibility = fastTitleView.getVisibility();
              titleView = fastTitleView;

              // Borrow the title text for the target header holder
              FastButton fastButton = (FastButton)transitionView.findViewById(R.id.title);
              if (fastButton != null) fastButton.setFastText(fastTitleView.getFastText());

              // Only the scene_header_1 id is carried over; any other id becomes 0.
              int transitionId = headerLayout.transitionId == R.id.scene_header_1 ? headerLayout.transitionId : 0;
              PressedStateAnimator scene = ((SceneFastLayout)transitionView).scene;
              ViewCompatHelper.fixNullLayout(scene);
              scene.setTransitionId(transitionId);

              // Both layout slots of the target header get a copy of the current header layout.
              // The current index keeps the shared transition id and the other index gets the back
              // decor id.
              ItemLayout nl = targetHeaderHolder.obtainLayout(curLayoutState.index);
              nl.copyFrom(headerLayout);
              nl.setTransitionId(transitionId);

              nl = targetHeaderHolder.obtainLayout(otherIndex);
              nl.copyFrom(headerLayout);
              nl.setTransitionId(R.id.scene_header_back_decor);

              if (fastButton != null) {
                // Uses the title's bounds relative to its parent, so the decor below starts where
                // the title sits.
                headerRect = new Rect(fastTitleView.getLeft(), fastTitleView.getTop(), fastTitleView.getRight(), fastTitleView
                 .getBottom());
                headerButton = fastButton;
                backDecor = (ItemBackDecor)fastButton.getTag(R.id.scene_header_back_decor);
              }

              if (transitionView instanceof HeaderLayout && list instanceof ListOwner) {
                ((HeaderLayout)transitionView).applyListStyle(((ListOwner)list).getListStyle());
              }

              // nl was copied from headerLayout, so this is the current header's size; for example
              // left 10 and right 110 give a width of 100.
              int width = nl.right - nl.left;
              int height = nl.bottom - nl.top;

              // Without a button, the header is measured and laid out at exactly that size so its
              // children are placed before the transition draws it.
              if (fastButton == null) {
                transitionView.forceLayout();
                transitionView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                 View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                transitionView.layout(0, 0, width, height);
              }
            }
          }
        }
      }
    }

    // Prepare for transient entry
    translateItems(curLayoutState, targetLayoutState, 0, -curLayoutState.bounds.height() / 2 + headerTop + headerHeight, 0, 0, false, true);

    // Only a current layout with more than one span gets a zoom rect. The target layout is then
    // clipped to the header bounds, and both use animation mode 2.
    if (curLayoutState instanceof Animatable && ((Animatable)curLayoutState).spanCount > 1) {
      int listWidth = list.getWidth();
      int listHeight = list.getHeight();
      if (curLayoutState instanceof Animatable) {
        setAnimRect((Animatable)curLayoutState, headerLeft, headerTop, headerLeft + headerWidth, listWidth, listHeight);
      }
      if (targetLayoutState instanceof Animatable) {
        Animatable anim = (Animatable)targetLayoutState;
        Rect clip = anim.clipRect;
        if (clip == null) {
          clip = new Rect();
          anim.clipRect = clip;
        }
        clip.set(headerLeft, headerTop, headerWidth + headerLeft, headerHeight + headerTop);
        anim.animationMode = 2;
      }
    }

    if (realHeaderExists) {
      final FastTextView fastButton = headerButton;
      if (titleView != null && fastButton != null && backDecor != null) {
        // Lays out first so the button's and title's text positions and the decor's base bounds
        // are current when read below.
        list.layoutAndNotify(false, true);

        final ItemBackDecor decor = backDecor;
        final Rect hb = decor.bounds;
        final Rect hr = headerRect;
        // The decor keeps its base size but is anchored at the title's top-left corner.
        hb.set(hr.left, hr.top, hr.left + decor.baseBounds.width(), headerRect.top + decor.baseBounds.height());
        PressedStateAnimator.applyBounds(hb.left, hb.top, hb.right, hb.bottom, fastButton, false);

        // Shift the decor by the text offset difference between the button and the title
        float dw = fastButton.getTextLeft() - titleView.getTextLeft();
        int sx = Math.round(titleView.getScaleX() * dw);
        float dh = fastButton.textTop - titleView.textTop;
        int sy = Math.round(titleView.getScaleY() * dh);
        hb.offset(-sx, -sy);
        PressedStateAnimator.applyBounds(hb.left, hb.top, hb.right, hb.bottom, fastButton, false);
      }
    }

    if (transitionHeaderView != null) {
      // beginLayout and endLayout bracket the visibility and z-order changes.
      list.beginLayout();

      if (titleView != null) {
        titleView.setVisibility(View.INVISIBLE);
      }
      // Brings the moving view to the front so it draws above the other children for the rest of
      // the transition.
      list.bringChildToFront(transitionHeaderView);

      list.endLayout();
    }

    this.transitionList = list;
    return true;
  }

  /**
   * Moves the item view into the list if needed and hands it over to the target layout's transition slot.
   *
   * @return headerView on success otherwise null
   */
  public static View prepareTransitionView(final PowerList list, final ItemHolder holder, final LayoutState nls, ListAdapter adapter) {
    final View headerView = holder.itemView;
    if (headerView == null) {
      return null;
    }

    final ViewParent parent = headerView.getParent();
    if (parent == null) {
      return null;
    }

    // The view's parent must be the list itself or a PowerList directly inside it; the cast below
    // relies on this.
    if (parent != list && (!(parent instanceof PowerList) || parent.getParent() != list)) {
      return null;
    }

    final PowerList headerParent = (PowerList)parent;
    // True when the view sits in a nested list and has to be moved up into this list.
    final boolean isTransitionParent = headerParent != list;

    // The parent's current layout index chooses which of the holder's layouts describes the view's
    // present place.
    final int headerIndex = headerParent.currentState.layoutIndex;
    final ItemLayout headerTopLayout = holder.getLayout(headerIndex);
    if (headerTopLayout == null || headerTopLayout.isEmpty()) {
      return null;
    }

    final ExtendedLayout enls = (ExtendedLayout)nls;
    final ItemLayout nalLayout = enls.getItemLayout(nls.index);
    if (nalLayout == null || nalLayout.isEmpty()) {
      return null;
    }

    // The target layout has to overlap the list bounds
    if (nalLayout.bottom < 0 || nalLayout.right < 0 || nalLayout.left > list.getWidth() || nalLayout.top > list.getHeight()) {
      return null;
    }

    holder.resetState();

    if (isTransitionParent) {
      // Shifts the layout by the nested list's position, so the view keeps its place on screen in
      // the outer list's coordinates; for example, a nested list at y 300 gives an offset of 300.
      headerTopLayout.setOffset(Math.round(headerParent.getX()), Math.round(headerParent.getY()));

      list.attachChildView(headerView, -1, holder.adapterPosition);

      headerParent.updateLayout(false, false, true);
    }

    // Same field order as in startTransition: left holds the adapter position and top the layout
    // position.
    final ItemInfo itemInfo = new ItemInfo();
    itemInfo.left = holder.adapterPosition;
    itemInfo.top = holder.layoutPosition;
    itemInfo.index = list.indexOfChild(headerView);

    final TransitionSlot slot = enls.getSlot();
    final int layoutPosition = holder.layoutPosition;
    if (headerView instanceof StateItem) {
      ((StateItem)headerView).setItemState(-2);
    }
    slot.itemInfo = itemInfo;
    final ItemHolder targetHolder = slot.targetHolder;
    // Attaches the view only when the slot's holder does not already own it.
    if (headerView != targetHolder.itemView) {
      targetHolder.attachView(headerView, layoutPosition, adapter);
    }
    // Gives the slot's holder the view's present layout, so the transition starts from where the
    // item is drawn.
    targetHolder.obtainLayout(headerIndex).copyFrom(headerTopLayout);

    final int decorViewId = slot.decorViewId;
    // A decor view id of -1 means the slot has no decor view to look up.
    if (decorViewId != -1) {
      View decorView = headerView.findViewById(decorViewId);
      if (decorView instanceof ItemDecorView) {
        slot.decorView = (ItemDecorView)decorView;
      }
    }
    // Resets the slot's animation state for the new transition.
    slot.animState = 0;

    // Style and skin are applied only for AdapterBinder adapters and only to AAItemView headers.
    if (adapter instanceof AdapterBinder) {
      final StyledListAdapter styledAdapter = (StyledListAdapter)adapter;
      final ItemStyle style = styledAdapter.itemStyle;
      if (headerView instanceof AAItemView) {
        ((AAItemView)headerView).applyStyle(styledAdapter.itemSkin, targetHolder.adapterPosition, style.itemMode);
      }
      if (headerView instanceof SkinnableItem && headerView instanceof AAItemView) {
        AAItemView itemView = (AAItemView)headerView;
        itemView.styleValue = style.itemValue;
        itemView.styleFraction = style.itemFraction;
      }
    }

    return headerView;
  }

  @Override public final void onTransitionEnd(PowerList list, boolean endState) {
    // When the transition does not end in its end state, the item holder is looked up again before
    // the delegate is told.
    if (!endState) {
      refreshItemHolder();
    }
    super.onTransitionEnd(list, endState);
  }

  @Override public final void finishTransition(final PowerList list, boolean endState) {
    // Clearing titleView means a second call leaves the title alone.
    if (titleView != null) {
      titleView.setVisibility(savedTitleVisibility);
      titleView = null;
      backDecor = null;
    }

    super.finishTransition(list, endState);
  }

  /**
   * Looks up the holder that now shows the transitioning header view in the current layout.
   */
  public final void refreshItemHolder() {
    final PowerList list = transitionList;
    if (list == null) {
      return;
    }
    // Uses the slot of the next layout state, which received the header view in
    // prepareTransitionView.
    LayoutState nls = list.getNextLayoutState();
    ItemInfo info = itemInfo;
    if (headerView != null && info != null && nls instanceof ExtendedLayout) {
      TransitionSlot slot = ((ExtendedLayout)nls).getSlot();
      if (slot != null) {
        int currentIndex = list.getCurrentLayoutState().index;

        // Searches only while the slot's holder and header view both still show the transitioning
        // view.
        final boolean isHeaderView = slot.targetHolder.itemView == headerView && slot.getHeaderView() == headerView;
        if (isHeaderView) {
          // When nothing is found, the holder saved earlier is kept.
          ItemHolder found = list.findHolderAt(currentIndex, info.top, info.left, info.index, headerView, false);
          if (found != null) {
            itemHolder = found;
          }
        }
      }
    }
  }
}
