/*
 * Draws and drives a vertical list scroller that works in one of several modes: hidden, the
 * platform scrollbar, a draggable thumb, a column of index letters, or a thumb that also shows a
 * letter popup. Scroll position comes in as a ScrollInfo, which updateThumbPosition maps to a
 * thumb offset, and updateLayout sizes the track, letter rows and header for the current mode.
 * Touches either drag the thumb, which turns pixel movement into ListController.scrollBy calls, or
 * pick a letter row, which scrolls to that section's first position through a SectionIndexer.
 * showLetter and setPressed then drive the ListIndexerPopupView passed in as the popup callback.
 * The thumb and the letters fade through two FadeAnimators that work on the thumb alpha and the
 * text paint alpha, and onDraw skips either part while its alpha is zero.
 */
package com.lanvobex.widget.base;

import internal.CursorSectionAdapter;
import internal.FadeAnimator;
import internal.IndexedListView;
import internal.IndexedScroller;
import internal.IndexerPopupCallback;
import internal.IndexerStyleable;
import internal.ListAdapter;
import internal.ListController;
import internal.PositionScroller;
import internal.PressedStateAnimator;
import internal.ScrollInfo;
import internal.SectionIndexer;
import internal.SelectionHandler;
import internal.SelectionState;
import internal.StateAnimator;
import internal.TextColorHelper;
import internal.ViewCompatHelper;
import internal.ViewRunnable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanvobex.equalizer.R;

public class ListScrollerView extends NonOverlappingView implements IndexedScroller {
	private static final String TAG = "ListScrollerView";

	/**
	 * Values of scrollbarState: NONE hands scrolling to the platform scrollbar, INVISIBLE draws
	 * and handles nothing, and the other three pick thumb, letters or both.
	 */
	private static final int SCROLLBAR_NONE = -1;
	private static final int SCROLLBAR_INVISIBLE = 0;
	private static final int SCROLLBAR_THUMB_ONLY = 1;
	private static final int SCROLLBAR_LETTER_ONLY = 2;
	private static final int SCROLLBAR_THUMB_AND_LETTER = 3;
	
	/**
	 * Fractions of the laid-out width and height used as the view's pivot; both default to 0.5
	 * when the attribute is absent.
	 */
	public final float pivotXFraction, pivotYFraction;

	/**
	 * Starts with alpha 0 and bounds set to thumbWidth by thumbHeight at the origin, so onDraw
	 * positions it by translating the canvas.
	 */
	public final Drawable thumbDrawable;
	public int thumbWidth;
	public int thumbHeight;
	
	public FadeAnimator thumbFader;
	public FadeAnimator textFader;
	
    public Drawable trackDrawable;
    
    /**
     * Drives layout, drawing, touch handling and drawable state; only setScrollbarState changes it
     * so that the matching fades and the layout run each time.
     */
    public int scrollbarState = SCROLLBAR_INVISIBLE;
    
    public final Paint dividerPaint;

    public final Paint textPaint;

	/**
	 * True while bounds or text size are set during layout and drawing, so invalidateDrawable
	 * ignores the callbacks those calls fire.
	 */
	public boolean layoutInProgress;
	
	/**
	 * TOUCH_MODE_INDEX is used both for letter picking and for a thumb drag that has passed the
	 * touch slop; TOUCH_MODE_DRAG only covers a thumb press that has not moved far enough yet.
	 */
	private static final int TOUCH_MODE_NONE = 0;
	private static final int TOUCH_MODE_DRAG = 1;
	private static final int TOUCH_MODE_INDEX = 2;
	public int touchMode = TOUCH_MODE_NONE;

	/**
	 * Y of the last processed move while the thumb scrolls the list, so each move applies only the
	 * change since the one before.
	 */
	public float lastTouchY;

	public ListController listController;
	
	/**
	 * Thumb top in view pixels. It is recomputed from scrollInfo unless a drag is in progress, in
	 * which case the touch code moves it directly.
	 */
	public float thumbOffset;

    /**
     * Touch point of a thumb press. Each axis moves toward the finger by one slop each time that
     * axis passes the slop, so later checks measure from the moved point.
     */
    public final PointF touchPoint = new PointF();
    
    public final ViewRunnable pressRunnable = new ViewRunnable(2, this);

	public long lastTouchTime;
	
	/**
	 * Lets onDraw paint even in the NONE and INVISIBLE states, and makes awakenScrollBars return
	 * false before reaching the platform scrollbar.
	 */
	public boolean forceVisible;

	
	public Drawable headerDrawable;
	public final Drawable highlightDrawable;
	public Drawable letterBackground;
	/**
	 * Row under the finger in letter mode: Integer.MIN_VALUE highlights nothing, -1 is the header
	 * row, and values at or past the letter count highlight no letter.
	 */
	public int activeIndex = Integer.MIN_VALUE;

	public String indexLetters;
	/**
	 * Share of the view height given to the letter column when the height attribute is a fraction.
	 */
	public float heightFraction;
	public final float textScale;
	public float textBaseline;
	public float letterHeight;
	/**
	 * Integer.MIN_VALUE selects heightFraction, Integer.MAX_VALUE (attribute neither fraction nor
	 * dimension) and values of zero or less fall back to the top and bottom indexer paddings, and
	 * any other value is a fixed pixel height centered vertically.
	 */
	public final int fixedHeight;
	public final int indexerTopPadding;
	public final int indexerBottomPadding;
	public final int indexerRightPadding;
	public final int indexerLeftPadding;
	/**
	 * Top of the letter column and its height, both set by updateLayout in letter mode and used by
	 * onDraw and by touch hit testing.
	 */
	public int indexTop;
	public int indexerHeight;
	
	public IndexerPopupCallback popupCallback;
	/**
	 * One-character buffer reused for each drawText call in onDraw.
	 */
	public final char[] letterBuffer = new char[1];
	
    public final ColorStateList textColors;
    /**
     * Text color of the highlighted letter; it starts red and is replaced from textColors for the
     * current drawable state in drawableStateChanged.
     */
    public int highlightColor;

	/**
	 * Tracks whether the header drawable was last given the pressed state, so its state is set
	 * only when the finger crosses into or out of the header row.
	 */
	public boolean headerPressed;

	public ListScrollerView(final Context context, final AttributeSet attrs) {
        // The view keeps drawing with setWillNotDraw(false) because it paints the thumb and
        // letters itself in onDraw.
        super(context, attrs, 0 /* defStyle */, 0 /* style res */);
        
        setWillNotDraw(false);
        
        // Set up internal scrolling properties.
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        try {
            setOverScrollMode(OVER_SCROLL_ALWAYS);
        } catch (Throwable e) {
        	Log.e(TAG, "", e);
        }

        final Resources.Theme theme = context.getTheme();

		// The styled attributes are read by index from IndexerStyleable.LIST_SCROLLER; each index
		// is used once below and the array is recycled only after the text colors are loaded.
		final TypedArray a = theme.obtainStyledAttributes(attrs, IndexerStyleable.LIST_SCROLLER, 0, 0);

        Drawable drawable = a.getDrawable(5);
        
        trackDrawable = a.getDrawable(6);
        
        pivotXFraction = a.getFraction(8, 1, 1, 0.5f);
        pivotYFraction = a.getFraction(9, 1, 1, 0.5f);
        
        highlightDrawable = a.getDrawable(11);
        
        indexerTopPadding = a.getDimensionPixelSize(17, 0);
        indexerBottomPadding = a.getDimensionPixelSize(18, 0);
        indexerLeftPadding = a.getDimensionPixelSize(15, 0);
        indexerRightPadding = a.getDimensionPixelSize(16, 0);
        letterBackground = a.getDrawable(10);
        
        textScale = a.getFloat(12, 1);

        indexLetters = "0ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        
        // The type of the height attribute picks how the letter column is sized; see fixedHeight
        // for the meaning of each value.
        final int type = a.getType(19);
		if (type == TypedValue.TYPE_FRACTION) {
			heightFraction = a.getFraction(19, 1, 1, 1f);
			fixedHeight = Integer.MIN_VALUE;
		} else if (type == TypedValue.TYPE_DIMENSION) {
			fixedHeight = a.getDimensionPixelSize(19,  0);
		} else {
			fixedHeight = Integer.MAX_VALUE;
		}
        
        // The header is mutated so that setting its state and tint affects only this view's copy;
        // the callback lets it redraw this view.
        Drawable header = a.getDrawable(13);
        if (header != null) {
        	headerDrawable = header.mutate();
        	header.setCallback(this);
        }
        
        // With no thumb drawable, a magenta 16 by 64 dp block is used; at density 2 that is
        // (int)(32 + 0.5) = 32 by 128 pixels.
        if (drawable == null) {
            drawable = new ColorDrawable(Color.MAGENTA);
            
            // Give the magenta placeholder color a size so that it is really obvious/ugly.
            final float density = context.getResources().getDisplayMetrics().density;
            final int defaultW = (int) (16 * density + 0.5f);
            final int defaultH = (int) (64 * density + 0.5f);
            
            thumbWidth = defaultW;
            thumbHeight = defaultH;
        } else {
            // Mutating gives this view its own drawable state, so the alpha and state changes
            // below do not reach other users of the same resource.
            drawable = drawable.mutate();
            if (drawable == null) {
            	throw new AssertionError();
            }
            
            thumbWidth = drawable.getIntrinsicWidth();
            thumbHeight = drawable.getIntrinsicHeight();
        }
        
		drawable.setBounds(0, 0, thumbWidth, thumbHeight);
		// The thumb and track start fully transparent and appear only when fadeThumb raises their
		// alpha.
		drawable.setAlpha(0);
		drawable.setCallback(this);
		
		this.thumbDrawable = drawable;
        
        if (trackDrawable != null) {
            trackDrawable = trackDrawable.mutate();
            
            trackDrawable.setAlpha(0);
            trackDrawable.setCallback(this);
        }
        
		if (letterBackground != null) {
			letterBackground = letterBackground.mutate();
			letterBackground.setCallback(this);
		}
        
        setClickable(true);
        
        dividerPaint = new Paint();
        dividerPaint.setColor(a.getColor(22, Color.BLACK));
        dividerPaint.setAntiAlias(false);
        dividerPaint.setStrokeWidth(1);
        
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
		// Loads a ColorStateList from the attributes. When present, its default color becomes the
		// text color and the header's tint.
		final ColorStateList tcs = TextColorHelper.loadTextColors(context, theme, a, textPaint, null, 0, 1, 3, 2, 7, 4, -1, 20);
		
		this.textColors = tcs;
		a.recycle();
		highlightColor = Color.RED;
		if (tcs != null) {
			textPaint.setColor(tcs.getDefaultColor());
			if (header != null) {
				header.setTintList(tcs);
			}
		}
		// Text alpha 0 keeps the letters hidden until fadeText fades them in; onDraw skips the
		// letter column while the alpha is zero.
		textPaint.setAlpha(0);
    }
    
	@Override
    public final void setListController(ListController controller) {
        listController = controller;
    }
    
    @Override
    public final void setScrollInfo(final ScrollInfo info) {
    	scrollInfo = info;
    }
    
    
    /**
     * Scroll metrics provided by the list; null until setScrollInfo is called, and then thumb
     * updates do nothing and the compute methods return 0.
     */
    public ScrollInfo scrollInfo;

    /**
     * Maps the list's scroll offset onto the free track height. Example: range 1000, extent 200
     * and offset 400 give 400 / 800 = 0.5; with height 500, thumb 64 and paddings 10, thumbOffset
     * = 10 + 0.5 × 416 = 218.
     */
    public final void updateThumbPosition() {
		final int height = getHeight();
		final int top = getPaddingTop();
		final int bottom = getPaddingBottom();

		final ScrollInfo scrollInfo = this.scrollInfo;

		if (scrollInfo == null) return;

		final int range = scrollInfo.verticalRange;
		if (range > 0) {
			final int offset = scrollInfo.verticalOffset;
			final int extent = scrollInfo.verticalExtent;

			// When range equals extent, 0 / 0 gives NaN, clamped to 0, and a positive offset over
			// zero gives Infinity, clamped to 1.
			float diff = (float) offset / (range - extent);
			if (Float.isNaN(diff) || diff < 0f) diff = 0f;
			if (Float.isInfinite(diff) || diff > 1f) diff = 1f;
			
			thumbOffset = top + (diff * (height - thumbHeight - top - bottom));
		}
	}

    
    /**
     * Switches the scrollbar mode, fading the thumb and the index letters in or out accordingly.
     */
	@Override
    public final void setScrollbarState(final int state) {
		// Setting the current state again does nothing, so fades are not restarted.
		if (scrollbarState != state) {
			scrollbarState = state;
			
			switch (state) {
			case SCROLLBAR_NONE: 
				// The platform vertical scrollbar is turned on only when neither fade call reports
				// a fade in progress.
				if (!fadeText(false) && !fadeThumb(false)) {
	    			setVerticalScrollBarEnabled(scrollbarState == SCROLLBAR_NONE);
				}
				break;
				
			case SCROLLBAR_INVISIBLE: 
				fadeText(false);
				fadeThumb(false);
				break;
				
			case SCROLLBAR_THUMB_ONLY: 
				fadeText(false);
				// In thumb modes the thumb fades in only when the content is taller than the
				// viewport; see shouldShowThumb.
				shouldShowThumb();
				break;
				
			case SCROLLBAR_THUMB_AND_LETTER: 
				fadeText(false);
				shouldShowThumb();
				break;
				
			case SCROLLBAR_LETTER_ONLY: 
				fadeText(true);
				fadeThumb(false);
				break;
				
			}
			
			// Runs after the new state is stored, so clickability and bounds match the new mode.
			updateLayout();
		}
    }
    
	
	@Override
    public final void setIndexLetters(final String indexLetters) {
		// Unchanged letters skip relayout. Since equals is called on the current value, the
		// current string is never null.
		if (!this.indexLetters.equals(indexLetters)) {
			this.indexLetters = indexLetters;
			updateLayout();
			invalidate();
		}
    }

	@Override
	public final void setPopupCallback(final IndexerPopupCallback callback) {
		popupCallback = callback;
	}

	@Override
	public final long getLastTouchTime() {
		return lastTouchTime;
	}

    /**
     * Returns whether a fade toward the target is running or was started. It leaves the animator
     * alone when one already runs in the same direction (bit 1 of its flags) or when, idle, the
     * alpha already equals the target of 255 or 0. Otherwise it restarts from the current alpha as
     * a fraction of 255, so alpha 128 starts at about 0.502.
     */
    public static boolean animateFade(FadeAnimator fader, boolean in, int alpha) {
    	final boolean running = fader.isRunning();
		if (running && (fader.flags & 1) != 0 == in
				|| !running && alpha == (in ? 255 : 0)) {
			return fader.isRunning();
		}
		fader.cancel();
		fader.start(250, in, (double) alpha / 255);
    	return true;
    }

	
	/**
	 * The thumb is shown only when scrollInfo exists and the visible extent is smaller than the
	 * range; otherwise it fades out. The result is passed up from fadeThumb.
	 */
	public final boolean shouldShowThumb() {
		final ScrollInfo scrollInfo = this.scrollInfo;
		if (scrollInfo != null && (scrollInfo.verticalExtent < scrollInfo.verticalRange)) {
			return fadeThumb(true);
		}
		return fadeThumb(false);
	}
    
	/**
	 * The faders are created on first use and then reused, so fadeThumb and fadeText can be called
	 * at any time after construction.
	 */
	public final boolean fadeThumb(boolean fadeIn) {
		if (thumbFader == null) {
			thumbFader = new FadeAnimator(this, 0);
		}
		
		return animateFade(thumbFader, fadeIn, thumbDrawable.getAlpha());
	}

	public final boolean fadeText(boolean fadeIn) {
		if (textFader == null) {
			textFader = new FadeAnimator(this, 1);
		}
		
		return animateFade(textFader, fadeIn, textPaint.getAlpha());
	}
    
	@Override
    public final void onDraw(final Canvas canvas) {
    	// Nothing is drawn in the NONE and INVISIBLE states unless forceVisible is set.
    	switch (scrollbarState) {
    	case SCROLLBAR_NONE:
    	case SCROLLBAR_INVISIBLE:
    		if (!forceVisible) return;
    		break;
		default:
			break;
		}
    	 
    	if (thumbDrawable.getAlpha() != 0) {
	    	final Drawable trackDrawable = this.trackDrawable;
	    	if (trackDrawable != null) {
				trackDrawable.draw(canvas);
	    	}
	
			// During a drag, thumbOffset follows the finger, so it is not overwritten from
			// scrollInfo here.
			if (touchMode != TOUCH_MODE_INDEX) updateThumbPosition();
			
	        final int paddingRight = getPaddingRight();
	        // The thumb is right-aligned inside the right padding, and its top is rounded from the
	        // float thumbOffset.
	        final int left = getWidth() - thumbWidth - paddingRight;
	        
	        final int top = (int) (thumbOffset + 0.5f);
	        
	        final int saveCount = canvas.save();
	        canvas.translate(left, top);
	        
	        thumbDrawable.draw(canvas);
	        
	        canvas.restoreToCount(saveCount);
    	}
        
        final Paint textPaint = this.textPaint;
		final char[] tmp = letterBuffer;
        
        if (textPaint.getAlpha() != 0) {

        	int count = canvas.save();

        	// Letter rows are drawn in a space that starts at the column origin, so every y below
        	// is measured from indexTop.
        	canvas.translate(indexerLeftPadding, indexTop);
        	
            int right = getWidth() - indexerLeftPadding - indexerRightPadding;
        	float translateX = 0;
            float translateY = 0;
            
            
        	final String letters = indexLetters;
            final int letterCount = letters.length();
            
            final Paint dividerPaint = this.dividerPaint;
            float translateCenter = right / 2;
            final float textBaseline = this.textBaseline;
            final float letterHeight = this.letterHeight;
            
            int textColor = textPaint.getColor();
            
            int aindex = activeIndex;
            
            Drawable letterBackground = this.letterBackground;
            if (letterBackground != null) {
                letterBackground.draw(canvas);
            }
            
        	// Set while the highlight bounds change so that their invalidation callbacks are
        	// ignored.
        	layoutInProgress = true;
        	
        	Drawable highlight = this.highlightDrawable;
        	Drawable header = headerDrawable;

        	// lineY and translateY both advance by one row per header or letter. lineY places
        	// dividers and highlights, and translateY plus textBaseline places the glyph.
        	float lineY = 0;
        	
            if (header != null) {
            	// Active index -1 means the finger is on the header row, so the highlight covers
            	// that first row.
            	if (aindex == -1 && highlight != null) {
            		highlight.setBounds((int) translateX, (int) (0.5f + translateY), right, (int) (translateY + letterHeight + 0.5f));
            		highlight.draw(canvas);
            	}

        		header.draw(canvas);
        		translateY += letterHeight;
                lineY += letterHeight;
        	}
            
            for (int i = 0; i < letterCount; i++) {
                char letter = letters.charAt(i);

                tmp[0] = letter;
                
                // The active letter is drawn in highlightColor over the highlight drawable, and
                // the paint color is restored after drawing so the other rows keep the normal
                // color.
                if (i == aindex) {
                    textPaint.setColor(highlightColor);
                    if (highlight != null) {
	                    highlight.setBounds((int) translateX, (int) (0.5f + lineY), right, (int) (lineY + letterHeight + 0.5f));
	                    highlight.draw(canvas);
                    }
                }
                
                // No divider goes above the first row unless a header sits above it, and a divider
                // color of 0 turns dividers off.
                if ((i != 0 || header != null) && dividerPaint.getColor() != 0) {
                    canvas.drawLine(translateX, lineY, right, lineY, dividerPaint);
                }
                
                canvas.drawText(tmp, 0, 1, translateCenter + translateX, textBaseline + translateY, textPaint);
                
                if (i == aindex) {
                    textPaint.setColor(textColor);
                }
                translateY += letterHeight;
                lineY += letterHeight;
            }
            
            layoutInProgress = false;
            
            canvas.restoreToCount(count);
            
        }
        
    }
    
	@Override
    public final void onDrawForeground(Canvas canvas) {
		// The foreground, which includes the platform scrollbar, is drawn only in the NONE state,
		// where this view hands scrolling to the platform scrollbar.
		if (scrollbarState == SCROLLBAR_NONE) {
			super.onDrawForeground(canvas);
		}
    }
    
    /**
     * Each of the compute methods feeds the platform scrollbar straight from scrollInfo and
     * returns 0 while no ScrollInfo is set.
     */
    @Override
    public final int computeHorizontalScrollExtent() {
        final ScrollInfo si = scrollInfo;
        return si != null ? si.horizontalExtent : 0;
    }

    @Override
    public final int computeHorizontalScrollOffset() {
        final ScrollInfo si = scrollInfo;
        return si != null ? si.horizontalOffset : 0;
    }

    @Override
    public final int computeHorizontalScrollRange() {
        final ScrollInfo si = scrollInfo;
        return si != null ? si.horizontalRange : 0;
    }

    @Override
    public final int computeVerticalScrollExtent() {
        final ScrollInfo si = scrollInfo;
        return si != null ? si.verticalExtent : 0;
    }

	
    @Override
    public final int computeVerticalScrollOffset() {
        final ScrollInfo si = scrollInfo;
        return si != null ? si.verticalOffset : 0;
    }

    @Override
    public final int computeVerticalScrollRange() {
        final ScrollInfo si = scrollInfo;
        return si != null ? si.verticalRange : 0;
    }

    /**
     * Returns the larger of the minimum width and the thumb width plus horizontal padding.
     */
    @Override
    public final int getSuggestedMinimumWidth() {
        final int m = getMinimumWidth();
		final int t = thumbWidth + getPaddingLeft() + getPaddingRight();
        if (m > t) {
            return m;
        }
    	return t;
    }

    @Override
    public final int getSuggestedMinimumHeight() {
        // The minimum height is the thumb height, with no padding added.
        return thumbHeight;
    }

	
    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width goes through resolveSize, which allows smaller AT_MOST limits, and height through
        // getDefaultSize, which takes the full AT_MOST size.
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
    
	@Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	if (changed) {
			// Pivots are set only when the bounds change; for example a width of 40 and a fraction
			// of 0.5 give a pivot x of 20.5.
			setPivotX(0.5f + (pivotXFraction * (right - left)));
			setPivotY(0.5f + (pivotYFraction * (bottom - top)));
    	}
    
    	updateLayout();
    }
	
    /**
     * Sets clickability and the bounds for the current mode. It runs on each layout and each mode
     * change, so in the INVISIBLE state the view takes no clicks.
     */
    public final void updateLayout() {
		switch (scrollbarState) {
		case SCROLLBAR_NONE: 
			setClickable(true);
			break;
		case SCROLLBAR_INVISIBLE: 
			setClickable(false);
			break;
		case SCROLLBAR_THUMB_ONLY:
		case SCROLLBAR_THUMB_AND_LETTER: {
	        layoutInProgress = true;
	        
			final int top = getPaddingTop();
			final int bottom = getPaddingBottom();
			final int right = getPaddingRight();
			// The track's left edge is set so that its width equals the minimum suggested width at
			// the right of the view.
			final int left = getWidth() - getSuggestedMinimumWidth() + getPaddingLeft();
			
			final int height = getHeight();
			final int width = getWidth();
			
			final Drawable trackDrawable = this.trackDrawable;
			if (trackDrawable != null) {
				trackDrawable.setBounds(left, top, width - right, height - bottom);
			}
			
			updateThumbPosition();
       	 	
	        layoutInProgress = false;
			
			setClickable(true);
			break;
		}
		// Every letter and the optional header get an equal row of indexerHeight / count. Example:
		// height 560, 28 letters, no header and no fixed height give letterHeight 20 and, with
		// textScale 1, a text size of 20.
		case SCROLLBAR_LETTER_ONLY: {
			setClickable(true);
			
			int count = indexLetters.length();
			
			final Drawable header = headerDrawable;
			if (header != null) count++;
			
			layoutInProgress = true;
			
			final int height = getHeight();
			
            final int topPadding = this.indexerTopPadding;
			int indexerHeight = height - topPadding - indexerBottomPadding;
            final int fh = this.fixedHeight;
            if (fh == Integer.MIN_VALUE) {
                // Fraction mode centers the column: a height of 600 and a fraction of 0.8 give
                // indexerHeight 480 and indexTop 60.
                indexerHeight = (int) (height * heightFraction + 0.5f);
                this.indexTop = (height - indexerHeight) / 2;
            } else if (fh != Integer.MAX_VALUE && fh > 0) {
                this.indexTop = (height - fh) / 2;
            	indexerHeight = fh;
            } else {
                this.indexTop = topPadding;
            }
			
			final float letterHeight = (float) indexerHeight / count;
			final float textSize = textScale * letterHeight;
			
            final Paint textPaint = this.textPaint;
			textPaint.setTextSize(textSize);
			
			// The glyph height is -ascent - descent, and half the leftover space goes above the
			// text, so textBaseline = letterHeight - textOffset centers the letters in their rows.
			final float allTextHeight = -textPaint.ascent() - textPaint.descent();
			final float textOffset = (letterHeight - allTextHeight) / 2;
			
			this.indexerHeight = indexerHeight;
			this.textBaseline = letterHeight - textOffset;
			this.letterHeight = letterHeight;
	        
			final int width = getWidth() - this.indexerRightPadding - this.indexerLeftPadding;
	        final Drawable lb = this.letterBackground;
	        if (lb != null) {
	        	lb.setBounds(0, 0, width, indexerHeight);
	        }
			
			if (header != null) {
				// Square header icon, centered within the first row
            	final int rowHeight = (int) (letterHeight + 0.5f);
            	int size = width;
            	if (size > rowHeight) size = rowHeight;
            	final int headerLeft = (width - size) / 2;
            	final int headerTop = (rowHeight - size) / 2;
            	header.setBounds(headerLeft, headerTop, headerLeft + size, size + headerTop);
			}
			
	        layoutInProgress = false;
			break;
		}
		default:
			break;
		}
    }


    /**
     * Gets whether the thumb is being touched or the list is being scrolled by the scroller.
     *
     * @return {@code true} if the user has started dragging,
     *         {@code false} otherwise
     */
	@Override
    public final boolean isDragging() {
    	final int mode = this.touchMode;
		return mode == TOUCH_MODE_DRAG || mode == TOUCH_MODE_INDEX;
    }

	 
	/**
	 * Thumb modes return whether the thumb fade runs and redraw otherwise. Only the NONE state
	 * without forceVisible reaches the platform behaviour in super.
	 */
	@Override
	public final boolean awakenScrollBars() {
		final int sbs = scrollbarState;
		
		if (sbs == SCROLLBAR_INVISIBLE) return false;

		
		switch (sbs) {
		case SCROLLBAR_THUMB_ONLY: 
		case SCROLLBAR_THUMB_AND_LETTER: 
			if (shouldShowThumb()) {
				return true;
			}
			invalidate();
			return false;
		}
		
		if (forceVisible) {
			return false;
		}
		
		switch (sbs) {
		case SCROLLBAR_LETTER_ONLY:
			return false;
		}
		
		return super.awakenScrollBars();
	}

	 
	/**
	 * Follows the same rules as the overload without arguments, passing the delay and invalidate
	 * flag on only in the NONE state.
	 */
	@Override
	public final boolean awakenScrollBars(int startDelay, boolean invalidate) {
		final int sbs = scrollbarState;
		
		if (sbs == SCROLLBAR_INVISIBLE) return false;
		
		switch (sbs) {
		case SCROLLBAR_THUMB_ONLY: 
		case SCROLLBAR_THUMB_AND_LETTER: 
			if (shouldShowThumb()) {
				return true;
			}
			invalidate();
			return false;
		}
		
		if (forceVisible) {
			return false;
		}
		
		switch (sbs) {
		case SCROLLBAR_LETTER_ONLY:
			return false;
		}
		
		return super.awakenScrollBars(startDelay, invalidate);
	}

	
	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		// Thumb modes take a different path. Letter-only handles the rest here, and touches are
		// not consumed in the NONE and INVISIBLE states.
		final int sbs = scrollbarState;
		switch (sbs) {
		case SCROLLBAR_NONE:
		case SCROLLBAR_INVISIBLE : return false;
		case SCROLLBAR_THUMB_ONLY:
		case SCROLLBAR_THUMB_AND_LETTER:
	        return onTouchEventDraggingThumbOrLetter(e, e.getY());
		}
		
		final float y = e.getY();

		final int top = indexTop;
		final int bottom = top + indexerHeight;

        final ListController controller = listController;
        if (controller == null) return false;
        
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        	// A pending pressRunnable from a previous release is dropped so it cannot act on this
        	// new gesture.
        	removeCallbacks(pressRunnable);
        	
			// Only a press strictly inside the letter column enters index mode; outside it, the
			// fallthrough case returns false.
			if (y > top && y < bottom) {
				touchMode = TOUCH_MODE_INDEX;
				
				SelectionState ss = controller.getSelectionState();
				if (ss instanceof SelectionHandler) {
					((SelectionHandler) ss).cancelSelection();
				}

				// Stops the parent from taking the gesture as a scroll while letters are being
				// picked.
				getParent().requestDisallowInterceptTouchEvent(true);
            	drawableHotspotChanged(e.getX(), y);
				setPressed(true);
				invalidate();
			}
			// Falls through, so the touched letter is selected right away
            
        case MotionEvent.ACTION_MOVE:
        	if (touchMode != TOUCH_MODE_INDEX) return false;
        	
			if (y > top && y < bottom) {
				// Row index is floor((y - indexTop) / letterHeight). With indexTop 0 and
				// letterHeight 20, y = 45 gives 2, and with a header it becomes 1, with the header
				// row itself giving -1.
				int adjustedIndex = (int) Math.floor((y - indexTop) / letterHeight);
				
				final Drawable header = this.headerDrawable;
				if (header != null) {
					adjustedIndex--;
					if (adjustedIndex < -1) adjustedIndex = -1;
				} else {
					if (adjustedIndex < 0) adjustedIndex = 0;
				}
				
				if (adjustedIndex != activeIndex && header != null) {
					if (adjustedIndex == -1) {
						if (!headerPressed) {
							header.setState(PRESSED_ENABLED_STATE_SET);
							headerPressed = true;
						}
					} else {
						if (headerPressed) {
							header.setState(ENABLED_STATE_SET);
							headerPressed = false;
						}
					}
				}
				
				// thumbOffset here holds the finger y, and showLetter uses it to place the popup.
				thumbOffset = y;
				activeIndex = adjustedIndex;
				
				// The index is clamped only after activeIndex is stored, so a row past the last
				// letter highlights nothing but looks up the last section.
				if (adjustedIndex >= indexLetters.length()) adjustedIndex = indexLetters.length() - 1;

				int letter = 0;
				// The header row scrolls to position 0 and passes -1 so showLetter hides the
				// popup. The controller must implement PositionScroller, or an AssertionError is
				// thrown.
				if (adjustedIndex == -1) {
					if (controller instanceof PositionScroller) {
						((PositionScroller) controller).scrollToPosition(0);
					} else throw new AssertionError(controller);
					
					letter = -1;

				} else if (controller instanceof IndexedListView) {
					final ListAdapter adapter = (ListAdapter) ((PowerList) controller).adapterHolder.adapter;
					final SectionIndexer ind = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
					if (ind != null) {
						// The section index maps to an adapter position. -1 means no position,
						// which leaves letter at 0 so the popup shows the section of the first
						// visible item instead.
						final int position = ind.getPositionForSection(adjustedIndex);
						
						if (position != -1) {
							if (controller instanceof PositionScroller) {
								((PositionScroller) controller).scrollToPosition(position);
							} else throw new AssertionError(controller);

							letter = indexLetters.charAt(adjustedIndex);
						}
					}
				}
				
				showLetter(letter);
				invalidate();
			}
        	break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
    		getParent().requestDisallowInterceptTouchEvent(false);
        	if (touchMode != TOUCH_MODE_INDEX) return false;
        	// The press is released after the platform pressed-state duration through
        	// pressRunnable, which is cancelled if a new press arrives first.
        	postDelayed(pressRunnable, ViewConfiguration.getPressedStateDuration());
        	break;
        	
        default:
        	return false;
        }
        return true;
    }

    /**
     * Handles the thumb gesture: a press on the thumb becomes a drag after the finger passes the
     * touch slop, then each move shifts the thumb and scrolls the list by the matching share of
     * the range.
     */
    private boolean onTouchEventDraggingThumbOrLetter(MotionEvent e, float y) {
		final PointF point = this.touchPoint;
		final float x = e.getX();
		
        // The time of every event is stored, including events outside the thumb, and
        // getLastTouchTime reports it.
        lastTouchTime = e.getEventTime();

        final ListController controller = listController;
        
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
    		final float thumbOffset = this.thumbOffset;
        	// Only a press that falls within the thumb's current vertical span starts a drag; the
        	// x coordinate is not tested.
        	if (y >= thumbOffset && y <= thumbOffset + thumbHeight) {
				point.set(e.getX(), e.getY());
				touchMode = TOUCH_MODE_DRAG;
        		getParent().requestDisallowInterceptTouchEvent(true);
            	drawableHotspotChanged(e.getX(), y);

				setPressed(true);
            	
        	} else {
            	return false;
        	}
        	break;
            
        case MotionEvent.ACTION_MOVE:
			switch (touchMode) {
			case TOUCH_MODE_NONE:
				return false;
				
			case TOUCH_MODE_DRAG:
				float dx = x - point.x;
				float dy = y - point.y;

				final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				
				// Once either axis passes the slop, the gesture switches to scrolling, but only if
				// a controller exists and reports it can scroll; otherwise it stays in DRAG.
				if (Math.abs(dx) >= slop || Math.abs(dy) >= slop) {
					if (Math.abs(dx) >= slop) {
						if (dx > 0) point.x += slop;
						else point.x -= slop;
					}
					
					if (Math.abs(dy) >= slop) {
						if (dy > 0) point.y += slop;
						else point.y -= slop;
					}
					
	            	if (controller != null && controller.canScroll()) {
						touchMode = TOUCH_MODE_INDEX;
		                
						// The scroll delta is measured from the slop-adjusted press point, so the
						// first scrolling move skips the slop distance.
						lastTouchY = point.y;

						SelectionState ss = controller.getSelectionState();
						if (ss instanceof SelectionHandler) {
							((SelectionHandler) ss).cancelSelection();
						}
	            	}
				}
				if (scrollbarState == SCROLLBAR_THUMB_AND_LETTER) {
					showLetter(0);
				}
				break;
					
			case TOUCH_MODE_INDEX:
				// The thumb follows the finger, and dy is corrected by any clamping so the list
				// scrolls only as far as the thumb moved.
				dy = (y - lastTouchY);
				this.thumbOffset += dy;
				lastTouchY = y;
				
				final int paddingTop = getPaddingTop();
				
				final float top = paddingTop;
				final float bottom = getHeight() - thumbHeight - top;

				if (this.thumbOffset < top) {
					dy += top - this.thumbOffset;
					this.thumbOffset = top;
				} else if (this.thumbOffset > bottom) {
					dy += bottom - this.thumbOffset;
					this.thumbOffset = bottom;
				}

				final ScrollInfo scrollInfo = this.scrollInfo;
				if (controller != null && scrollInfo != null) {
					final int paddingBottom = getPaddingBottom();
					
					// Converts thumb pixels to content pixels. With range minus extent 800, free
					// track 416 and paddingBottom 10, the divisor is 406, so a 5 pixel move
					// scrolls 5 × 800 / 406 ≈ 9.85.
					dy *= (scrollInfo.verticalRange - scrollInfo.verticalExtent) / (bottom - paddingBottom);
					controller.scrollBy(0, -dy, false);
				}
				
				if (scrollbarState == SCROLLBAR_THUMB_AND_LETTER) {
					showLetter(0);
				}
				
				invalidate();
				break;
                
            default:
            	return false;
            }
            
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
    		setPressed(false);
            getParent().requestDisallowInterceptTouchEvent(false);
			// A release before the slop was passed just resets the mode and is not consumed. Only
			// a real drag calls onScrollerReleased.
			if (touchMode != TOUCH_MODE_INDEX) {
				touchMode = TOUCH_MODE_NONE;
				return false;
			}
            
			touchMode = TOUCH_MODE_NONE;
			if (controller != null) controller.onScrollerReleased();
        	break;
        	
        default:
        	return false;
        }
        
        return true;
    }

	@Override
    public final void invalidateDrawable(Drawable drawable) {
		// Callbacks during layout or drawing are ignored. A new intrinsic size on the thumb
		// updates thumbWidth, thumbHeight and its bounds, with the flag set so that setBounds does
		// not call back into this method.
		if (layoutInProgress) {
			return;
		}
		if (drawable == thumbDrawable) {
			final int w = drawable.getIntrinsicWidth();
			final int h = drawable.getIntrinsicHeight();
			if (w != thumbWidth || h != thumbHeight) {
				thumbWidth = w;
				thumbHeight = h;
				layoutInProgress = true;
				drawable.setBounds(0, 0, w, h);
				layoutInProgress = false;
			}
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
    }

	@Override
    public final void jumpDrawablesToCurrentState() {
    	super.jumpDrawablesToCurrentState();
    	thumbDrawable.jumpToCurrentState();
    	Drawable highlight = this.highlightDrawable;
    	if (highlight != null) highlight.jumpToCurrentState();
		final Drawable header = headerDrawable;
		if (header != null) header.jumpToCurrentState();
   }
	
    @Override
    public final void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        
       	thumbDrawable.setHotspot(x, y);
    	Drawable highlight = this.highlightDrawable;
    	if (highlight != null) {
    		highlight.setHotspot(x, y);
    	}
    }

	public static int[] getEnabledStateSet() {
		return View.ENABLED_STATE_SET;
	}
	
	@Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        
        // The view state goes to the thumb only in thumb modes, and to the letter background and
        // highlight only in letter-only mode.
        final int[] state = getDrawableState();
        
		final int sbs = scrollbarState;
		Drawable d;
		switch (sbs) {
		case SCROLLBAR_THUMB_ONLY:
		case SCROLLBAR_THUMB_AND_LETTER:
        	d = this.thumbDrawable;
        	if (d.isStateful()) {
        		d.setState(state);
        	}
			break;
        }
		switch (sbs) {
			case SCROLLBAR_LETTER_ONLY:
	        	d = this.letterBackground;
	        	if (d != null && d.isStateful()) {
	        		d.setState(state);
	        	}
	        	d = this.highlightDrawable;
	        	if (d != null && d.isStateful()) {
	        		d.setState(state);
	        	}
		}
		
		final ColorStateList textColors = this.textColors;
		if (textColors != null) {
			// The highlighted letter color follows the state, falling back to red when the list
			// has no entry for it.
			highlightColor = textColors.getColorForState(state, Color.RED);
		}

    }

	
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        final int visibility = getVisibility();
		final boolean vis = visibility == View.VISIBLE;
		// The drawables' visibility follows the view's visibility when attached, and they are made
		// invisible on detach; setVisibility below keeps them in step afterwards.
		thumbDrawable.setVisible(vis, false);

        Drawable d = this.highlightDrawable;
    	if (d != null) {
    		d.setVisible(visibility == View.VISIBLE, false);
    	}

		d = this.headerDrawable;
		if (d != null) {
			d.setVisible(visibility == View.VISIBLE, false);
		}

    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    	thumbDrawable.setVisible(false, false);
    	Drawable highlight = this.highlightDrawable;
    	if (highlight != null) {
    		highlight.setVisible(false, false);
    	}
		final Drawable header = headerDrawable;
		if (header != null) {
			header.setVisible(false, false);
		}
    }
	
    @Override
    public final void setVisibility(int visibility) {
        super.setVisibility(visibility);
        boolean vis = visibility == View.VISIBLE;
        thumbDrawable.setVisible(vis, false);
        Drawable highlight = this.highlightDrawable;
    	if (highlight != null) {
    		highlight.setVisible(visibility == View.VISIBLE, false);
    	}
		final Drawable header = headerDrawable;
		if (header != null) {
			header.setVisible(visibility == View.VISIBLE, false);
		}
    }

	
	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	@Override
    public final boolean verifyDrawable(final Drawable who) {
        // Lists the drawables whose callback is this view, so their invalidation and scheduling
        // calls are accepted.
        return thumbDrawable == who
        		|| highlightDrawable == who
        		|| letterBackground == who
				|| headerDrawable == who
        		|| super.verifyDrawable(who);
    }
    
	@Override
    public final void setPressed(final boolean pressed) {
		super.setPressed(pressed);

		// In thumb modes the view's state animator must be a PressedStateAnimator; it moves toward
		// the pressed state on press and back on release.
		final int state = scrollbarState;
		switch (state) {
		case SCROLLBAR_THUMB_ONLY:
		case SCROLLBAR_THUMB_AND_LETTER: 
			final StateAnimator animator = ViewCompatHelper.getStateAnimator(this);
			((PressedStateAnimator) animator).animateToState(this, pressed ? new int[] { R.id.anim_scrollbar_pressed } : null, 0.25f);
		}
		
		
		IndexerPopupCallback callback = this.popupCallback;
		if (callback != null) {
			switch (state) {
			case SCROLLBAR_LETTER_ONLY:
			case SCROLLBAR_THUMB_AND_LETTER:
				// Pressing in a letter mode hides the popup through showLetter(-1) before any
				// letter is chosen.
				if (pressed) {
					showLetter(-1);
					
					final boolean letterOnly = state == SCROLLBAR_LETTER_ONLY;
					final ListIndexerPopupView popup = (ListIndexerPopupView) callback;
					if (popup.list.getAdapter() instanceof SectionIndexer) {
						final int alignMode = popup.alignMode;
						final int shift = popup.thumbShift;
						// Move the popup aside so it doesn't cover the thumb
						if (alignMode == 1 && !letterOnly) {
							if (!popup.shifted) {
								popup.setTranslationX(popup.getTranslationX() + shift);
								popup.shifted = true;
							}
						} else if (popup.shifted) {
							popup.setTranslationX(popup.getTranslationX() - shift);
							popup.shifted = false;
						}
					}
				} else {
					final ListIndexerPopupView popup = (ListIndexerPopupView) callback;
					// shownState 0 means hidden, so the hide animation runs only when the popup is
					// showing.
					if (popup.shownState != 0) {
						popup.animateShown(false);
						popup.shownState = 0;
					}
				}
				break;
			default:
				final ListIndexerPopupView popup = (ListIndexerPopupView) callback;
				if (popup.shownState != 0) {
					popup.animateShown(false);
					popup.shownState = 0;
				}
			}
		}
    }
    
	
	/**
	 * Updates the letter popup: 0 shows the section of the first visible item, a positive value
	 * shows that character, a negative value hides the popup.
	 */
	public final void showLetter(int letter) {
		IndexerPopupCallback callback = popupCallback;
		if (callback != null) {
			int state = scrollbarState;
			
			// The popup's vertical target is this view's y plus the thumb offset, which in letter
			// mode holds the finger y.
			float top = getY() + thumbOffset;
			getWidth();
			if (state == SCROLLBAR_THUMB_ONLY || state == SCROLLBAR_THUMB_AND_LETTER) {
				thumbDrawable.getIntrinsicWidth();
			}
			getScaleX();
			
			final boolean letterOnly = state == SCROLLBAR_LETTER_ONLY;
			final ListIndexerPopupView popup = (ListIndexerPopupView) callback;
			
			// In align mode 1 the popup follows the touch and is clamped to its parent. Example:
			// popup top 100, height 80, parent 500, and a target of 400 give 500 > 500 - 80, so
			// the translation becomes 500 - 80 - 100 = 320.
			if (popup.alignMode == 1) {
				final int popupHeight = popup.getHeight();
				if (letterOnly) {
					top = popup.getTop() + (int) (top + 0.5f) - popupHeight / 2;
				}
				// Keep the popup inside its parent
				final int popupTop = popup.getTop() + (int) (0.5f + top);
				if (popupTop < 0) {
					top = -popup.getTop();
				} else {
					final int parentHeight = ((View) popup.getParent()).getHeight();
					if (popupTop + popupHeight > parentHeight) {
						top = parentHeight - popupHeight - popup.getTop();
					}
				}
				popup.setTranslationY(top);
			} else if (letter < 0) {
				if (popup.shownState != 0) {
					popup.animateShown(false);
					popup.shownState = 0;
				}
				return;
			}
			
			// Reads the popup's current first character first, so the code below can skip a
			// setText that would not change it.
			final int position = popup.list.getLayoutInfo().firstPosition;
			final CharArrayBuffer buffer = popup.textBuffer;
			final int oldSize = buffer.sizeCopied;
			final char oldChar;
			if (oldSize > 0) {
				oldChar = buffer.data[0];
			} else {
				oldChar = ' ';
			}
			
			final int shownState = popup.shownState;
			if (shownState == 0 && shownState != 1) {
				// The popup is made visible and fades in once, and shownState 1 marks it as shown.
				popup.animateShown(true);
				popup.setVisibility(View.VISIBLE);
				popup.shownState = 1;
			}
			
			if (letter == 0) {
				// Letter 0 uses the first visible position and does nothing when that position has
				// not changed since the last call.
				if (position == popup.lastPosition) {
					return;
				}
				popup.lastPosition = position;
				
				final ListAdapter adapter = popup.list.getAdapter();
				if (adapter instanceof SectionIndexer) {
					final CursorSectionAdapter cursorAdapter = (CursorSectionAdapter) adapter;
					final int column = cursorAdapter.sectionColumn;
					if (column != -1) {
						final Cursor cursor = cursorAdapter.cursor;
						// The section string is copied from the cursor row at that position and
						// cut to its first character in upper case. With no section column or a
						// failed move, the buffer keeps its previous contents.
						if (position >= 0 && cursor != null && cursorAdapter.count != 0 && cursor.moveToPosition(position)) {
							cursor.copyStringToBuffer(column, buffer);
						}
					}
					if (buffer.sizeCopied >= 1) {
						buffer.sizeCopied = 1;
						final char[] data = buffer.data;
						data[0] = Character.toUpperCase(data[0]);
					}
				} else {
					buffer.sizeCopied = 0;
				}
				
				// If neither the length nor the first character changed, the popup text stays as
				// it is.
				if (oldSize == buffer.sizeCopied && (oldSize == 0 || oldChar == buffer.data[0])) {
					return;
				}
			} else if (letter > 0 && letter < Character.MAX_VALUE) {
				final char upper = Character.toUpperCase((char) letter);
				if (oldChar == upper) {
					return;
				}
				buffer.sizeCopied = 1;
				buffer.data[0] = upper;
			} else if (letter < 0) {
				if (popup.shownState != 0) {
					popup.animateShown(false);
					popup.shownState = 0;
				}
				return;
			}
			
			popup.setText(0, buffer);
		}
    }
}
