/*
 * Shows picker values with at least two digits: 7 becomes 07, while 123 is unchanged.
 */
package com.dalrolia.view;

import android.widget.NumberPicker;

import java.util.Locale;

class ZeroPadFormatter implements NumberPicker.Formatter {

	final MaxMinNumberPicker picker;

	ZeroPadFormatter(MaxMinNumberPicker picker) {
		this.picker = picker;
	}

	@Override
	public String format(int value) {
		return String.format(Locale.US, "%02d", value);
	}
}
