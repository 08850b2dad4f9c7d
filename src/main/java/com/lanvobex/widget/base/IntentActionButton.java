/*
 * Button that, when its attributes supply an intent action or data string, posts a follow-up
 * runnable 100 ms after each click. Both strings are read once at construction.
 */
package com.lanvobex.widget.base;

import internal.IndexerStyleable;
import internal.ViewRunnable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class IntentActionButton extends FastButton {

    public static final int NO_FLAGS = 0;

    public final String intentAction;
    public final String intentData;

    /*Construction*/

    public IntentActionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);

        // Index 0 of the styleable holds the action and index 1 the data. Either is null when its
        // attribute is absent.
        final TypedArray a = context.obtainStyledAttributes(attrs, IndexerStyleable.IntentActionButton, 0, 0);
        this.intentAction = a.getString(0);
        this.intentData = a.getString(1);
        a.recycle();
    }

    /*Overrides*/

    @Override
    public boolean performClick() {
        // The normal click handling runs first and its result is returned unchanged. The delayed
        // runnable is posted only when at least one intent string is set.
        final boolean res = super.performClick();

        // the button's action runs delayed
        if (intentAction != null || intentData != null) postDelayed(new ViewRunnable(4, this), 100);

        return res;
    }
}
