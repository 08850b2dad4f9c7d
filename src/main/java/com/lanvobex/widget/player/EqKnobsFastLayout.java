/*
 * Hosts a row of equalizer knobs, one per band, built from label and value arrays read from a
 * state bus found through the context, and can draw a KnobBackground behind them.
 * onAttachedToWindow looks up an input message bus, an output player bus and the state bus, then
 * builds and fills the knobs; onDetachedFromWindow resets them. A moved knob is reported through
 * onKnobChanged on the player bus, while incoming messages rebuild knobs when labels differ,
 * refresh values or switch enabled state. knobsStartIndex marks where knobs begin among the
 * children, so children placed before them survive rebuilds.
 */
package com.lanvobex.widget.player;

import common.EqConfig;
import common.KnobBackground;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.FastLayout;

import java.util.Arrays;

public class EqKnobsFastLayout extends FastLayout implements MsgBus.MsgBusSubscriber, LinearKnob.KnobChangeListener{
    private Drawable background;
    private Runnable updateRunnable;
    /**
     * Child index of the first knob, set by rebuildKnobs; -1 while detached, which makes the
     * eq_on_off branch of onBusMsg skip its loop.
     */
    private int knobsStartIndex = -1;
    protected StateBus stateBus = StateBus.EMPTY;
    /**
     * Filled lazily by EqKnob.isBusEnabled and shared by every knob of this layout.
     */
    protected StateBus mainStateBus;
    private String[] labels;
    private MsgBus outputMsgBus = MsgBus.EMPTY;
    private MsgBus msgBus = MsgBus.EMPTY;

    public EqKnobsFastLayout(Context context) {
        this(context, null);
    }

    public EqKnobsFastLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    @SuppressLint("SetWillNotDraw")
    public EqKnobsFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Posted with a delay from onBusMsg so several messages in a row lead to a single
        // non-animated refresh.
        updateRunnable = new Runnable() {
            @Override
            public final void run() {
                updateKnobs(stateBus, false);
            }
        };

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EqKnobsFastLayout, defStyle, defStyleRes);
        final boolean drawBg = a.getBoolean(0, false);
        a.recycle();

        // The new drawable gets this view as callback so its invalidations reach this view, and
        // mutate keeps state changes from reaching other drawables that share its constant state.
        if (drawBg) {
            final Drawable background = new KnobBackground(context, attrs, defStyle, defStyleRes);
            if (background != this.background) {
                final Drawable old = this.background;
                if (old != null) {
                    if (isAttachedToWindow()) old.setVisible(false, false);
                    old.setCallback(null);
                    unscheduleDrawable(old);
                }
                this.background = background;
                background.setCallback(this);
                background.mutate();
                if (background.isStateful()) background.setState(getDrawableState());
                if (isAttachedToWindow()) background.setVisible((getWindowVisibility() == View.VISIBLE) && isShown(), false);
                invalidate();
            }
            setWillNotDraw(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final Context context = getContext();
        // Lookups happen here rather than in the constructor because they need the attached
        // context; the two OrThrow calls fail if the bus is not found.
        msgBus = MsgBus.Helper.fromContextAndSubscribe(context, R.id.msg_bus, this);
        outputMsgBus = MsgBus.Helper.fromContextOrThrow(context, R.id.msg_bus_player);
        stateBus = StateBus.Helper.fromContextOrThrow(context, R.id.msg_bus);

        rebuildKnobs(stateBus);
        updateKnobs(stateBus, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribing before the fields are reset matters, because the reset replaces msgBus and
        // the subscription could no longer be removed.
        msgBus.unsubscribe(this);
        msgBus = MsgBus.EMPTY;
        outputMsgBus = MsgBus.EMPTY;
        stateBus = StateBus.EMPTY;
        labels = null;
        knobsStartIndex = -1;
        super.onDetachedFromWindow();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        final Drawable background = this.background;
        if (background != null) Utils.jumpToCurrentState(background);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        final boolean visible = (visibility == View.VISIBLE) && (getVisibility() == View.VISIBLE);
        final Drawable background = this.background;
        if (background != null) background.setVisible(visible, false);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this match, invalidation requests from the background drawable would not redraw
        // this view.
        return (who != null && (who == background)) || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable background = this.background;
        if (background != null && background.isStateful()) background.setState(getDrawableState());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Utils.TEMP_RECT is a shared scratch rect, so it is filled right before the call that
        // reads it.
        final Rect clip = Utils.TEMP_RECT;
        clip.set(0, 0, w, h);
        setClipBounds(clip);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final Drawable background = this.background;
        // Bounds follow the measured size, so the background always covers the whole layout.
        if (background != null) background.setBounds(0, 0, measuredWidth(), measuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable background = this.background;
        if (background != null) background.draw(canvas);
        super.onDraw(canvas);
    }

    private void rebuildKnobs(StateBus bus) {
        // Walks backwards so removing a child does not shift the indices still to be visited; only
        // LinearKnob children are removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child instanceof LinearKnob) removeViewAt(i);
        }
        scrollTo(0, 0);

        // After removal, knobs are appended at the end, so the remaining child count is where the
        // first knob will sit; for example, three other children give index 3.
        knobsStartIndex = getChildCount();

        labels = (String[]) bus.getObjectState(R.id.eq_labels);
        final float[] freqs = (float[]) bus.getObjectState(R.id.eq_freqs);

        // Knobs are built only when both arrays exist and have the same length; otherwise the
        // layout is left with no knobs.
        if (labels != null && freqs != null && labels.length == freqs.length) {
            final Context c = getContext();
            for (int i = 0; i < labels.length; i++) {
                final String label = labels[i];
                final LinearKnob knob = new EqKnob(c);
                // The init arguments depend on EqConfig.eq_labels; any value other than 1 or 2
                // passes null and zeros.
                switch (EqConfig.eq_labels) {
                    case 1:
                        knob.init("%.1f", -15f, 15f, 0.5f);
                        break;
                    case 2:
                        knob.init(c.getString(R.string.eq_knob_format_details), -100f, 100f, 0.5f);
                        break;
                    default:
                        knob.init(null, 0, 0, 0);
                }

                knob.setLabel(label);
                knob.index = i;
                knob.listener = this;
                final float freq = freqs[i];
                // The band value read at rebuild time becomes the knob's default.
                knob.setDefaultValue(freq);
                // addViewInLayout adds without requesting layout on each knob; the single
                // requestLayout after the loop covers them all.
                addViewInLayout(knob, -1, new FastLayout.LayoutParams(c, null, R.attr.FastLayout, 0), true);
            }

            requestLayout();
        }
    }

    @Override
    public final void onKnobChanged(LinearKnob knob, float value) {
        // The float is sent as its raw bit pattern in the int argument, so 1.0f travels as
        // 1065353216 and the receiver must turn it back with Float.intBitsToFloat.
        outputMsgBus.sendMsg(this, R.id.msg_player_eq_freq_changed, knob.index, Float.floatToRawIntBits(value), null);
    }

    protected final void updateKnobs(StateBus bus, boolean animate) {
        // Drops any pending delayed refresh, because this call already applies the current state.
        removeCallbacks(updateRunnable);
        final float[] values = (float[]) bus.getObjectState(R.id.eq_freqs);
        final boolean enabled = bus.getBooleanState(R.id.eq_on_off);

        // Number of children at or after the first knob; the loop stops at the shorter of this and
        // the value array, so a length mismatch leaves extra knobs untouched.
        final int childCount = getChildCount() - knobsStartIndex;
        if (values != null) {
            for (int i = 0; i < values.length && i < childCount; i++) {
                final View child = getChildAt(knobsStartIndex + i);
                if (child instanceof LinearKnob) {
                    final LinearKnob knob = (LinearKnob) child;
                    knob.setEnabled(enabled);
                    knob.setValue(values[i], animate, false);
                }
            }
        }
    }

    @Override
    public void onBusMsg(MsgBus bus, int msgId, int arg1, int arg2, Object obj) {
        switch (msgId) {
            case 2131558641:
                // Labels may have changed: rebuild knobs if so, then update values a bit later
                String[] newLabels = (String[]) stateBus.getObjectState(R.id.eq_labels);
                if (!Arrays.equals(newLabels, labels)) rebuildKnobs(stateBus);

                // Cancelling before posting keeps at most one refresh pending, 48 ms after the
                // last such message.
                removeCallbacks(updateRunnable);
                postDelayed(updateRunnable, 48);
                break;
            case R.id._int_state_saved:
                updateKnobs(stateBus, true);
                break;
            case R.id._int_bus_state_changed:
                // Only eq_on_off changes are handled here; arg2 equal to 1 enables the knobs and
                // any other value disables them.
                if (arg1 == R.id.eq_on_off) {
                    final boolean enabled = arg2 == 1;
                    final int startIndex = knobsStartIndex;
                    if (startIndex >= 0) {
                        final int childCount = getChildCount() - startIndex;
                        for (int i = 0; i < childCount; i++) {
                            final View child = getChildAt(startIndex + i);
                            if (child instanceof LinearKnob) {
                                final LinearKnob knob = (LinearKnob) child;
                                knob.setEnabled(enabled);
                            }
                        }
                    }
                }
                break;
        }
    }

    public final class EqKnob extends LinearKnob {

        public EqKnob(Context context) {
            super(context, null, R.attr.FastLayout, 0);
        }

        @Override
        protected final boolean isBusEnabled() {
            // The main bus is looked up once from the main thread helper and cached; a null result
            // gives false and the lookup is tried again on the next call.
            StateBus bus = mainStateBus;
            if (bus == null) bus = mainStateBus = StateBus.Helper.fromContextMainTh(getContext(), R.id.main_bus);
            return bus != null && bus.getBooleanState(R.id.lt_eq_connected);
        }


    }
}
