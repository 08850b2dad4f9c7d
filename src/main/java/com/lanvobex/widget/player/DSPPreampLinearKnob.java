/*
 * Linear knob whose range both constructors fix at -12 to 12, using the default from KnobDefaults.
 * The two-argument constructor delegates with style 0.
 */
package com.lanvobex.widget.player;

import internal.KnobDefaults;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Linear preamp knob.
 * 
 */
public class DSPPreampLinearKnob extends DSPLinearKnob {

	public DSPPreampLinearKnob( Context context, AttributeSet attrs ) {
		this(context, attrs, 0);
	}

	public DSPPreampLinearKnob( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		setRange(-12f, 12f, KnobDefaults.getDefault());
	}

}
