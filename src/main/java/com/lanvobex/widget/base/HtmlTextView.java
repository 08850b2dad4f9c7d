package com.lanvobex.widget.base;

import internal.HtmlDefaults;
import internal.HtmlImageGetter;
import internal.ViewCompatHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

/**
 * TextView that parses text which isn't already {@link Spanned} as HTML.
 */
@SuppressLint("AppCompatCustomView")
public class HtmlTextView extends TextView {

    /**
     * Created lazily on the first setText call with non-spanned text.
     */
    public HtmlImageGetter imageGetter;

    static {
        // Reading this static field makes the JVM initialize HtmlDefaults as soon as this class
        // loads.
        Rect bounds = HtmlDefaults.bounds;
    }

    /*Construction*/

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*Overrides*/

    @Override
    public void init(Context context, AttributeSet attributeSet) {
        super.init(context, attributeSet);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Null and Spanned text are passed through unchanged. Other text goes through toString and
        // HTML parsing. The image getter is created once and then reused for every later call.
        CharSequence what = (text != null && !(text instanceof Spanned)) ? ViewCompatHelper.fromHtml(getContext(), text.toString(), Html.FROM_HTML_MODE_COMPACT, imageGetter != null ? imageGetter : (imageGetter = new HtmlImageGetter(getContext()))) : text;

        super.setText(what, type);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
    }
}
