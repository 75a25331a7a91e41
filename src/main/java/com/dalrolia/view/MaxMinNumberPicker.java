/*
 * A NumberPicker set up from layout attributes. The attribute constructors read the maximum,
 * minimum and current value, each defaulting to 0, and add a two-digit formatter when double_digit
 * is set. The one-argument constructor reads no attributes.
 */
package com.dalrolia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.dalrolia.Styleable;
import com.dalrolia.util.Logger;

public class MaxMinNumberPicker extends NumberPicker {

	public MaxMinNumberPicker(Context context) {
		super(context);
	}

	public MaxMinNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		applyDoubleDigitFormat(context, attrs);
	}

	public MaxMinNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		applyDoubleDigitFormat(context, attrs);
	}

	private void applyDoubleDigitFormat(Context context, AttributeSet attrs) {
		// Each helper gets and recycles its own TypedArray. The default style arguments stay 0
		// even when the constructor is given defStyle.
		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.MaxMinNumberPicker, 0, 0);
		boolean isDoubleDigit = a.getBoolean(
				Styleable.MaxMinNumberPicker_double_digit, false);
		if (isDoubleDigit)
			setFormatter(new ZeroPadFormatter(this));
		a.recycle();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.MaxMinNumberPicker, 0, 0);

		// The maximum is set before the minimum and the value last, so the value goes in only once
		// both bounds are in place.
		setMaxValue(a.getInteger(Styleable.MaxMinNumberPicker_max_value, 0));
		setMinValue(a.getInteger(Styleable.MaxMinNumberPicker_min_value, 0));
		setValue(a.getInteger(Styleable.MaxMinNumberPicker_curr_value, 0));
		Logger.debug("MaxMinNumberPicker: " + getMinValue() + "<" + getValue()
				+ "<" + getMaxValue());
		a.recycle();
	}

}
