package com.lanvobex.widget.base;

import internal.IndexerPopupCallback;
import internal.IndexerStyleable;
import internal.PopupTarget;
import internal.SceneAnimator;
import internal.SceneHost;
import internal.StateAnimsTag;
import internal.TranslationState;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.lanvobex.equalizer.R;

/**
 * Indexer popup view for lists, animated by the state animator of its parent scene layout.
 */
public class ListIndexerPopupView extends FastTextView implements IndexerPopupCallback, PopupTarget {

    public final int gravity;
    public final int popupOffset;

    public PowerList list;
    /**
     * Text buffer, initially sized for one char.
     */
    public final CharArrayBuffer textBuffer;
    public int animState = 0;
    public int selectedIndex = -1;

    public boolean indexing;

    /*Construction*/

    public ListIndexerPopupView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        // Without this, a view group would skip onDraw.
        setWillNotDraw(false);

        final TypedArray a = context.obtainStyledAttributes(attrs, IndexerStyleable.ListIndexerPopupView, 0, 0);
        // Gravity and offset default to 0 when the attribute is absent.
        this.gravity = a.getInteger(0, 0);
        this.popupOffset = a.getDimensionPixelSize(1, 0);
        a.recycle();

        // The buffer starts with room for one char.
        textBuffer = new CharArrayBuffer(1);
    }

    /* Public API */

    /**
     * Animates the pressed or the default state through the parent scene's state animator.
     */
    public final void setPressedState(boolean pressed) {
        final ViewParent parent = getParent();
        // Without a SceneHost parent there is no state animator, so the call does nothing. A
        // SceneHost parent must also be a SceneFastLayout, or the cast below throws.
        if (!(parent instanceof SceneHost)) {
            return;
        }

        SceneAnimator animator = ((SceneFastLayout)parent).stateAnimator;

        if (animState == 1 && !pressed) { // keep the current translation as the state's values
            // With no state tag there is nowhere to store the translation, so it is not kept.
            final StateAnimsTag tag = (StateAnimsTag) getTag(R.id._tag_stateAnims);
            if (tag != null) {
                final TranslationState state = tag.translation;
                state.translationX = getTranslationX();
                state.translationY = getTranslationY();
            }
        }

        // A null state list animates back to the default state.
        animator.animateState(this, pressed ? new int[] { R.id.anim_scrollbar_pressed } : null, 0.25f);
    }
}
