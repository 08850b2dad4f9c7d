/*
 * Header-to-item list transition. prepareTransition starts touch tracking, may reposition the
 * target item and compute its bounds, and lets a subclass place the views through animateViews. It
 * then hides the destination title and keeps a rectangle offset by the header-to-title text
 * distance. reset restores a title hidden this way and clears the title fields. finish animates
 * the holder's view to the next layout state when interrupted, then unlinks the list, tag and
 * holder. Four nested classes fix the direction and whether the transition swipes sideways.
 */
package com.lanvobex.widget.base;

import internal.AnimatableItem;
import internal.Bounds;
import internal.HolderState;
import internal.ItemHolder;
import internal.LayoutItem;
import internal.SceneItemView;
import internal.StateLayoutItem;
import internal.TitleState;
import internal.TransitionDelegate;
import internal.TransitionItem;
import internal.TransitionTag;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.equalizer.R;

public abstract class PowerListHeaderToItemTransitionBase extends PowerListTransitionBase implements TransType$TransTypeHeaderToItem {

    /*State*/

    public boolean titleHidden;
    /**
     * Read from the header title's tag in prepareAnimTitle. Its rect is rewritten at the end of
     * prepareTransition.
     */
    public TitleState titleState;

    public FastTextView titleView;
    public FastTextView headerView;

    /**
     * holder, itemHolder and transitionList are set together, only when bounds were computed for a
     * repositioned item, and cleared together in finish.
     */
    public StateLayoutItem holder;
    public TransitionTag itemHolder;
    public PowerList transitionList;

    /*Abstract methods*/

    /**
     * Positions the header and the destination items for the transition. animTitle tells whether {@link #titleView} was prepared.
     */
    public abstract void animateViews(PowerList list, LayoutItem header, LayoutItem animate, boolean forward, boolean animTitle,
            int titleBoundsX, int titleBoundsY, int titleBoundsW, int titleBoundsH);

    /**
     * Returns false without touching any field when transitionItem is null, and false with the
     * delegate cleared when the tracker refuses. Otherwise it returns true even if no bounds or
     * title were prepared; animateViews then gets zero bounds or animTitle false.
     */
    public final boolean prepareTransition(final PowerList list, final TransitionItem transitionItem, TransitionDelegate delegate, final boolean forward,
            int dirItem, final boolean closeList, boolean scrollbarOnLeft) {
        if (transitionItem == null) return false;

        this.delegate = delegate;

        LayoutItem header = list.getCurrentLayoutState();
        final LayoutItem animate = (LayoutItem) transitionItem.item;

        final boolean headered = header instanceof StateLayoutItem;
        final TransitionTag itemHolder;
        Object tag;
        // The header's tag is used only when it is a TransitionTag. Its position is overwritten
        // with dirItem before tracking begins, so it changes even when begin is refused.
        if (headered && ((StateLayoutItem) header).hasTag()
                && (tag = ((StateLayoutItem) header).getTag()) instanceof TransitionTag) {
            itemHolder = (TransitionTag) tag;
            itemHolder.position = dirItem;
        } else {
            itemHolder = null;
        }

        final boolean started = list.touchTracker.begin(transitionItem, forward, closeList, scrollbarOnLeft, this);
        if (started) {
            Bounds bounds = null;

            int posx = 0;
            int posy = 0;
            int width = 0;
            int height = 0;

            // Repositioning needs a real direction item (not -1) and a tag. The list is laid out
            // at once, so the current layout state read next reflects the new position.
            if (dirItem != -1 && itemHolder != null) {
                PowerListTransitionBase.setItemPosition(list, animate, dirItem);

                list.layoutAndNotify(true, false);

                final int position = animate.position;
                final LayoutItem current = list.getCurrentLayoutState();
                if (list.canNavigateTo(position, itemHolder.left, dirItem)) {
                    StateLayoutItem headerItem = (StateLayoutItem) current;
                    if (headerItem.isReady()) {
                        Bounds tmpBounds = new Bounds();
                        if (list.computeBounds(position, itemHolder.left, dirItem, tmpBounds)) {
                            this.itemHolder = itemHolder;
                            this.transitionList = list;
                            // The fields are linked only when computeBounds succeeds, so finish
                            // has linked state to undo only for transitions that got bounds.
                            headerItem.prepare(animate.position, (bounds = tmpBounds));
                            this.holder = headerItem;
                        }
                    }
                }
            }

            // Bounds become origin plus size: left 20, top 100, right 220 and bottom 160 give posx
            // 20, posy 100, width 200 and height 60.
            if (bounds != null) {
                posx = bounds.left;
                posy = bounds.top;
                width = bounds.right - bounds.left;
                height = bounds.bottom - bounds.top;
            }

            boolean doAnimTitle = headered && animate instanceof StateLayoutItem;
            if (doAnimTitle) {
                final HolderState headerHolder = ((StateLayoutItem)header).getHolderState();
                final HolderState holderState = ((StateLayoutItem)animate).getHolderState();

                // Title animation needs both holder states, a ready destination state and an
                // existing header holder view.
                doAnimTitle = headerHolder != null && holderState != null && holderState.isReady() && headerHolder.holder.view != null;
                if (doAnimTitle) {
                    // The state bounds side is 1 when the header sits at position 0, and 0
                    // otherwise.
                    int side = header.position == 0 ? 1 : 0;
                    Bounds stateBounds = holderState.holder.getStateBounds(side);

                    doAnimTitle = prepareAnimTitle(stateBounds, side, header, holderState, headerHolder);
                }
            }

            animateViews(list, header, animate, forward, doAnimTitle, posx, posy, width, height);

            list.layoutAndNotify(false, true);
            if (titleView != null) {
                // titleHidden records that this transition made the title invisible, so reset
                // restores only a visibility it changed itself.
                if (titleView.getVisibility() == View.VISIBLE) {
                    titleView.setVisibility(View.INVISIBLE);
                    titleHidden = true;
                }
                if (headerView != null && titleState != null) {
                    Rect titleRect = titleState.rect;
                    // Example: header text x 48, title text x 16 and scaleX 0.5 give dx = 16. The
                    // rect is moved to the title view's left and top, keeping its size, then
                    // shifted by -16 horizontally.
                    float hx = headerView.getTextX();
                    hx -= titleView.getTextX();
                    hx *= titleView.getScaleX();
                    final int dx = Math.round(hx);
                    float hy = headerView.textY - titleView.textY;
                    hy *= titleView.getScaleY();
                    final int dy = Math.round(hy);
                    titleRect.set(titleView.getLeft(), titleView.getTop(), titleView.getLeft() + titleRect.width(), titleView.getTop() + titleRect.height());
                    titleRect.offset(-dx, -dy);
                }
            }

            return true;
        } else {
            this.delegate = null;
            return false;
        }
    }

    /**
     * Sets {@link #titleView}, {@link #headerView} and {@link #titleState} when the title can be animated.
     *
     * @return whether the title is animated
     */
    private boolean prepareAnimTitle(Bounds stateBounds, int side, LayoutItem header, HolderState holderState, HolderState headerHolder) {
        boolean doAnimTitle;
        final ItemHolder holder = holderState.holder;

        // Requires a still-attached previous holder on the header state, both holder views, and
        // non-empty state and header bounds.
        final ItemHolder prevHolder = headerHolder.prevHolder;
        doAnimTitle = prevHolder != null && !prevHolder.detached;
        if (doAnimTitle) {
            final ViewGroup prevHolderView = (ViewGroup) prevHolder.view;
            final ViewGroup holderView = (ViewGroup) holder.view;

            Bounds headerBounds = prevHolder.getBounds(header.position);

            doAnimTitle = prevHolderView != null && holderView != null && stateBounds != null && !stateBounds.isEmpty()
                    && !headerBounds.isEmpty();
            if (doAnimTitle) {
                // The previous holder's bounds for this side take a copy of the destination state
                // bounds. Their id is kept only if it is scene_header_1, otherwise it is set to 0.
                final Bounds headerStateBounds = prevHolder.getBounds(side);
                headerStateBounds.copyFrom(stateBounds);
                final int tag = stateBounds.id == R.id.scene_header_1 ? R.id.scene_header_1 : 0;
                headerStateBounds.setId(tag);

                // headerView is the title inside the previous holder's view, and titleView is the
                // title inside the destination holder's view.
                final FastTextView targetTitle = headerView = (FastTextView)prevHolderView.findViewById(R.id.title);
                titleView = (FastTextView)holderView.findViewById(R.id.title);

                // The state is keyed by scene_header_1 when that id was kept, otherwise by
                // _tag_scene_zero.
                titleState = (TitleState) targetTitle.getTag(tag != 0 ? tag : R.id._tag_scene_zero);
            }
        }
        return doAnimTitle;
    }

    /*Overrides*/

    @Override
    public void reset(PowerList list, boolean interrupted) {
        // All title fields are cleared so that the next transition starts without them.
        if (titleView != null && titleHidden) titleView.setVisibility(View.VISIBLE);
        titleView = null;
        titleHidden = false;
        headerView = null;
        titleState = null;
    }

    @Override
    public void finish(PowerList list, boolean interrupted) {
        //unlink
        if (transitionList != null) {
            if (interrupted) {

                // The holder's view is moved to the next layout state's position, using the tag's
                // left, position and offset.
                final LayoutItem layoutState = transitionList.getNextLayoutState();

                if (layoutState != null) {
                    int position = layoutState.position;
                    View view = holder.getView();
                    if (view != null) {
                        final TransitionTag itemHolder = this.itemHolder;
                        transitionList.animateItem(position, itemHolder.left, itemHolder.position, itemHolder.offset, view, true);
                        if (view instanceof SceneItemView) ((SceneItemView)view).setInteractive(!interrupted);
                    }
                }
            }

            transitionList = null;
            itemHolder = null;
            holder = null;
        }

        super.finish(list, interrupted);
    }

    /*Inner classes*/

    public static abstract class PowerListHeaderToItemTransition extends PowerListHeaderToItemTransitionBase {
        public final boolean swipe;
        public final boolean forward;

        /**
         * The nested classes fix these flags: forward or back, each with and without swipe.
         */
        public PowerListHeaderToItemTransition(boolean forward, boolean swipe) {
            this.forward = forward;
            this.swipe = swipe;
        }

        @Override
        public final void animateViews(PowerList list, LayoutItem header, LayoutItem to, boolean forward, boolean animTitle,
                int titleBoundsX, int titleBoundsY, int titleBoundsW, int titleBoundsH) {
            int offx = 0;
            int offy = 0;

            final boolean swipe = this.swipe;
            if (swipe) {
                // A swipe shifts both items by a full list width, leftwards when going forward: a
                // width of 1080 gives -1080 forward and 1080 back.
                offx = list.getWidth();
                if (forward) offx = -offx;
            }

            // The destination moves up by half its height, then down by the title bounds' bottom
            // edge: height 200, titleBoundsY 40 and titleBoundsH 30 give -100 + 70 = -30.
            offy = -to.bounds.height() / 2;

            translateItems(header, to, offx, 0, offx, offy + titleBoundsY + titleBoundsH, true, false);

            // Clipping is set up only for non-swipe transitions that have a prepared title and a
            // destination whose spanCount is above 1.
            if ((!swipe && animTitle) && to instanceof AnimatableItem && ((AnimatableItem) to).spanCount > 1) {
                int listWidth = list.getWidth();
                int listHeight = list.getHeight();

                if (header instanceof AnimatableItem) {
                    final AnimatableItem headerAnim = (AnimatableItem)header;

                    final int right = titleBoundsX + titleBoundsW + titleBoundsX;
                    final int bottom = titleBoundsY + titleBoundsH + titleBoundsY;

                    // The header's clip rect is allocated once and reused; clipMode 2 is set with
                    // it.
                    Rect rect = headerAnim.clipRect;
                    if (rect == null) headerAnim.clipRect = rect = new Rect();

                    rect.set(titleBoundsX, titleBoundsY, right, bottom);
                    headerAnim.clipMode = 2;
                }

                setAnimRect((AnimatableItem)to, titleBoundsX, titleBoundsY, titleBoundsX + titleBoundsW, listWidth, listHeight);
            }
        }

        @Override
        public final boolean start(PowerList list, TransitionItem transitionItem, int transDirection, int changeIndex, boolean forward,
                boolean closeList, TransitionDelegate delegate) {
            return prepareTransition(list, transitionItem, delegate, this.forward, changeIndex, forward, closeList);
        }

        /*Inner classes*/

        public static class PowerListForwardHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType$TransTypeForwardNavigation {
            public PowerListForwardHeaderToItemTransition() {
                super(true, false);
            }
        }

        public static class PowerListBackHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType$TransTypeBackNavigation {
            public PowerListBackHeaderToItemTransition() {
                super(false, false);
            }
        }

        public static class PowerListForwardSwipeHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType$TransTypeForwardNavigation {
            public PowerListForwardSwipeHeaderToItemTransition() {
                super(true, true);
            }
        }

        public static class PowerListBackSwipeHeaderToItemTransition extends PowerListHeaderToItemTransition implements TransType$TransTypeBackNavigation {
            public PowerListBackSwipeHeaderToItemTransition() {
                super(false, true);
            }
        }
    }
}
