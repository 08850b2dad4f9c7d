/*
 * Rounded LinearLayout button that inflates an icon and a text view and reads its style, text and
 * enabled flag from XML attributes. A ButtonStyle goes through StyleMapper to become a ButtonState
 * of colours, icon and text. applyStyle sets that state at once, while animateStyle fades the icon
 * and text and blends the colours. The two colour fields record the colours last set, and
 * animateStyle starts its colour blends from them.
 */
package ru.melrano.sdakit.paylibnative.ui.common.view;

import internal.ButtonState;
import internal.ButtonStyle;
import internal.ColorEndListener;
import internal.ColorUpdateListener;
import internal.CornerOutline;
import internal.DefaultStyle;
import internal.Drawables;
import internal.NoneStyle;
import internal.PaylibButtonBinding;
import internal.Placeholders;
import internal.PrimaryStyle;
import internal.SecondaryStyle;
import internal.StyleAnimationListener;
import internal.StyleMapper;
import internal.Styleable;
import internal.TertiaryStyle;
import internal.ViewFinder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvobex.equalizer.R;

public final class PaylibButton extends LinearLayout {

    public static final int STYLE_DEFAULT = 0;

    public final PaylibButtonBinding binding;

    public final StyleMapper styleMapper;

    /**
     * Set by applyStyle and read by animateStyle as the starting colour of the background blend.
     */
    public int backgroundColorState = Color.WHITE;

    /**
     * Set by applyStyle and read by animateStyle as the starting colour of the text blend.
     */
    public int textColorState = Color.WHITE;

    public PaylibButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        styleMapper = new StyleMapper(context, 5);

        LayoutInflater.from(context).inflate(R.layout.paylib_native_view_payment_button, this);

        // missingId moves to the text view's id only after the icon is found, so the exception
        // names the first view that is absent.
        int missingId = R.id.icon;
        ImageView iconView = (ImageView) ViewFinder.findChildViewById(this, R.id.icon);
        TextView textView = null;
        if (iconView != null) {
            missingId = R.id.text_view;
            textView = (TextView) ViewFinder.findChildViewById(this, R.id.text_view);
        }
        if (iconView == null || textView == null) {
            String resourceName = getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        this.binding = new PaylibButtonBinding(this, iconView, textView, 1);

        // The TypedArray has to be recycled, and the finally block does this even when applyStyle
        // or the text lookup throws.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, Styleable.PaylibButton, 0, 0);

        try {
            int style = array.getInt(Styleable.PaylibButton_style, STYLE_DEFAULT);

            // Values 0 to 4 select the default, primary, secondary, tertiary and none styles, and
            // any other value falls back to the default.
            switch (style) {
                case 0:
                    applyStyle(new DefaultStyle(null));
                    break;
                case 1:
                    applyStyle(new PrimaryStyle());
                    break;
                case 2:
                    applyStyle(SecondaryStyle.INSTANCE);
                    break;
                case 3:
                    applyStyle(TertiaryStyle.INSTANCE);
                    break;
                case 4:
                    applyStyle(NoneStyle.INSTANCE);
                    break;
                default:
                    applyStyle(new DefaultStyle(null));
                    break;
            }

            String text = array.getString(Styleable.PaylibButton_text);
            if (text == null) {
                text = "";
            }
            // This runs after the style, so the XML text always wins. With no text attribute the
            // label becomes "" even if the style supplied text.
            setButtonText(text);

            boolean isEnabled = array.getBoolean(0, true);
            setEnabled(isEnabled);
            // A disabled button is drawn at 40% opacity and an enabled one at full opacity.
            setAlpha(isEnabled ? 1f : 0.4f);
        } finally {
            array.recycle();
        }

        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.paylib_native_button_fixed_height));
        setGravity(Gravity.CENTER);

        int radius = context.getResources().getDimensionPixelSize(R.dimen.paylib_native_payment_button_corner_radius);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        Object placeholder = Placeholders.INSTANCE;
        Drawable drawable = Drawables.getDrawable(context, typedValue.resourceId);
        // The theme's selectableItemBackground serves as the touch-feedback foreground.
        setForeground(drawable);
        setOutlineProvider(new CornerOutline(radius));
        // Clipping to the rounded outline trims the background colour and the feedback foreground
        // to the corner radius.
        setClipToOutline(true);
    }

    public final void setButtonText(CharSequence text) {
        binding.text.setText(text);
    }

    public final void setIcon(Drawable icon) {
        ((ImageView) binding.icon).setImageDrawable(icon);

        ImageView iconView = (ImageView) binding.icon;
        // GONE rather than INVISIBLE, so a null icon takes up no space.
        iconView.setVisibility(icon != null ? VISIBLE : GONE);
    }

    /**
     * A null icon in the state hides the icon view, while null text leaves the current label
     * unchanged.
     */
    public final void applyStyle(ButtonStyle buttonStyle) {
        final ButtonState state = styleMapper.map(buttonStyle);

        setBackgroundColor(state.backgroundColor);
        backgroundColorState = state.backgroundColor;

        binding.text.setTextColor(state.textColor);
        textColorState = state.textColor;

        setIcon((Drawable) state.icon);

        CharSequence text = (CharSequence) state.text;
        if (text != null) {
            setButtonText(text);
        }
    }

    /**
     * The icon and text each fade out for 250 ms and back in for 250 ms. The colour blends last
     * 500 ms, so all of them end together. The new icon and text go to listeners on the fade-out
     * animators rather than being set directly here.
     */
    public final void animateStyle(final ButtonStyle newStyle) {
        ButtonState state = styleMapper.map(newStyle);

        // Иконка
        final Drawable icon = (Drawable) state.icon;
        // The icon animation runs even when the new icon is null or the same as the old one.
        AnimatorSet logoAnimator = new AnimatorSet();

        ObjectAnimator hide = ObjectAnimator.ofFloat((ImageView) binding.icon, ALPHA, 1f, 0f);
        hide.addListener(new StyleAnimationListener(this, icon, 1));
        hide.setDuration(250);

        ObjectAnimator show = ObjectAnimator.ofFloat((ImageView) binding.icon, ALPHA, 0f, 1f);
        show.setDuration(250);
        logoAnimator.playSequentially(hide, show);
        logoAnimator.start();

        // Текст может присутствовать и отсутствовать, поэтому анимация для него выполняется только в том случае,
        // когда текст в новом стиле присутствует
        final CharSequence newText = (CharSequence) state.text;
        if (newText != null) {
            AnimatorSet textAnimator = new AnimatorSet();

            ObjectAnimator hideText = ObjectAnimator.ofFloat(binding.text, ALPHA, 1f, 0f);
            hideText.addListener(new StyleAnimationListener(this, newText, 2));
            hideText.setDuration(250);

            ObjectAnimator showText = ObjectAnimator.ofFloat(binding.text, ALPHA, 0f, 1f);
            showText.setDuration(250);
            textAnimator.playSequentially(hideText, showText);
            textAnimator.start();
        }

        // Цвет текста
        final int newTextColor = state.textColor;
        // ofArgb interpolates each ARGB channel, starting from the recorded colour rather than
        // from the one on screen. The end listener receives the target colour.
        ValueAnimator textColorAnimation = ValueAnimator.ofArgb(textColorState, newTextColor);
        textColorAnimation.setDuration(500);
        textColorAnimation.addUpdateListener(new ColorUpdateListener(0, this));
        textColorAnimation.addListener(new ColorEndListener(this, newTextColor, 1));
        textColorAnimation.start();

        // Цвет кнопки
        final int newBackColor = state.backgroundColor;
        // Same pattern for the background, blending from backgroundColorState toward the new
        // background colour.
        ValueAnimator backgroundAnimation = ValueAnimator.ofArgb(backgroundColorState, newBackColor);
        backgroundAnimation.setDuration(500);
        backgroundAnimation.addUpdateListener(new ColorUpdateListener(1, this));
        backgroundAnimation.addListener(new ColorEndListener(this, newBackColor, 0));
        backgroundAnimation.start();
    }
}
