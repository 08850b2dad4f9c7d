/*
 * SpannableStringBuilder with chainable helpers that append text and cover exactly the appended
 * range with a span.
 */
package common;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

/** Text that is built piece by piece, some pieces with a span. */
public class SpannableText extends SpannableStringBuilder {
	public SpannableText appendSpan(CharSequence text, Object span) {
		// The start is taken before appending: with 5 characters already there, appending "abc"
		// spans 5 to 8. Exclusive-exclusive keeps text inserted later at either edge unstyled.
		int start = length();
		append(text);
		setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	/** Appends text in the theme's small text style. */
	public SpannableText appendStyled(String text, Context context) {
		return appendSpan(text, new TextAppearanceSpan(context, android.R.style.TextAppearance_Small));
	}
}
