/*
 * Zoom transitions for a PowerList. applyZoomTransition hands the request to the list's touch
 * tracker and, only if the tracker accepts it, readies the next layout state. It aligns the next
 * state with the range the current one shows, then scrolls both states to the origin or recycles
 * them. The delegate is kept only while an accepted transition runs. The three nested classes
 * differ only in the direction flag they pass, and one of them also reports a fixed target zoom.
 */
package com.lanvobex.widget.base;

import internal.BaseListLayoutState;
import internal.LayoutState;
import internal.ListLayoutState;
import internal.RecyclableLayoutState;
import internal.ScrollableLayoutState;
import internal.TransitionControl;
import internal.TransitionDelegate;
import internal.ViewCompatHelper;

public abstract class PowerListZoomTransitionBase extends PowerListTransitionBase {

	/**
	 * Starts the transition via the touch tracker and prepares the current and next layout states.
	 */
	public final boolean applyZoomTransition(PowerList l, TransitionControl ptc, TransitionDelegate transitionDelegate, boolean out,
			boolean backward, boolean animate) {
		// A null control rejects the transition before the delegate field is touched.
		if (ptc == null) return false;

		boolean r = false;
		// The delegate is assigned before the tracker call and is cleared in the else branch when
		// the tracker refuses.
		delegate = transitionDelegate;
		if( (r = l.touchTracker.applyTransition(ptc, out, backward, animate, this)) ){
			LayoutState current = l.getCurrentLayoutState();
			LayoutState next = l.getNextLayoutState();

			ViewCompatHelper.prepare(next);

			int spos = current.firstPosition;
			int epos = current.lastPosition;
			if( next instanceof ListLayoutState ){
				((BaseListLayoutState)next).setSelectionPosition(spos, l.getCount(), l, false);
			}else{
				// The centring runs only for a non-empty visible range that does not start at
				// position 0; otherwise the next state keeps its own position.
				if( epos >= spos ){
					if( spos > 0 ){
						// This is the middle of the visible range: spos 10 and epos 19 give 10 +
						// 10/2 = 15.
						int firstPosition = spos + (epos - spos + 1)/2;
						PowerListTransitionBase.setItemPosition(l, next, firstPosition);
					}
				}
			}

			// Current and next get opposite direction flags (!out versus out), so they scroll in
			// opposite senses. A state that cannot scroll but can be recycled is recycled instead.
			if( current instanceof ScrollableLayoutState ){
				((ScrollableLayoutState)current).smoothScrollTo(0, 0, !out);
			}else if( current instanceof RecyclableLayoutState ){
				((RecyclableLayoutState)current).recycle();
			}

			if( next instanceof ScrollableLayoutState ){
				((ScrollableLayoutState)next).smoothScrollTo(0, 0, out);
			}else if( next instanceof RecyclableLayoutState ){
				((RecyclableLayoutState)next).recycle();
			}
		}else{
			delegate = null;
		}
		return r;
	}

	@Override
	public final void prepareTransition( PowerList listView, boolean backward ) {
		super.prepareTransition(listView, backward);
		// The scroll notification is sent only after the base preparation has run.
		listView.notifyInteractivityScroll();
	}


	/**
	 * Progress updates are ignored, so nothing changes per frame here.
	 */
	@Override
	public final void onTransitionProgress(PowerList l, float part, float val ) {
	}

	public static class PowerListZoomOutTransition extends PowerListZoomTransitionBase implements TransType$TransTypeZoomOut {
		@Override
		public final boolean transit(PowerList l, TransitionControl ptc, int goByAbsolute, int goByPage, boolean backward, boolean animate, TransitionDelegate transitionDelegate) {
			// Zoom-out passes out=false. The goByAbsolute and goByPage arguments are not used.
			return applyZoomTransition(l, ptc, transitionDelegate, false, backward, animate);
		}
	}

	public static class PowerListZoomInTransition extends PowerListZoomTransitionBase implements TransType$TransTypeZoomIn {
		@Override
		public final boolean transit(PowerList l, TransitionControl ptc, int goByAbsolute, int goByPage, boolean backward, boolean animate, TransitionDelegate transitionDelegate) {
			// Zoom-in is the only variant that passes out=true.
			return applyZoomTransition(l, ptc, transitionDelegate, true, backward, animate);
		}
	}

	public static class PowerListZoomWithTargetZoomTransition extends PowerListZoomTransitionBase implements TransType$TransTypeZoomWithTargetZoom {
		public final int targetZoom;

		public PowerListZoomWithTargetZoomTransition( int targetZoom) {
			this.targetZoom = targetZoom;
		}

		@Override
		public final boolean transit(PowerList l, TransitionControl ptc, int goByAbsolute, int goByPage, boolean backward, boolean animate, TransitionDelegate transitionDelegate) {
			// Uses the same direction as zoom-out; only getTargetZoom distinguishes it.
			return applyZoomTransition(l, ptc, transitionDelegate, false, backward, animate);
		}

		@Override
		public final int getTargetZoom() {
			return targetZoom;
		}
	}

}
