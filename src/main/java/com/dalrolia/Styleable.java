/*
 * Re-exports the styleable attribute arrays and indexes of two custom views from the library's
 * generated R class, so code in this package can read their XML attributes.
 */
package com.dalrolia;

import com.dalrolia.smallapp.viewer.R;

/**
 * The styleable attributes of the library's views, merged into the app's resources.
 */
public final class Styleable {
    /**
     * Each int[] is the attribute set passed to obtainStyledAttributes; each int after it is that
     * attribute's index in the resulting TypedArray, such as max_value for MaxMinNumberPicker.
     */
    public static final int[] MaxMinNumberPicker = R.styleable.MaxMinNumberPicker;
    public static final int MaxMinNumberPicker_max_value = R.styleable.MaxMinNumberPicker_max_value;
    public static final int MaxMinNumberPicker_min_value = R.styleable.MaxMinNumberPicker_min_value;
    public static final int MaxMinNumberPicker_curr_value = R.styleable.MaxMinNumberPicker_curr_value;
    public static final int MaxMinNumberPicker_double_digit = R.styleable.MaxMinNumberPicker_double_digit;
    public static final int[] ResizableGridView = R.styleable.ResizableGridView;
    public static final int ResizableGridView_maxViewSize = R.styleable.ResizableGridView_maxViewSize;
    public static final int ResizableGridView_minViewSize = R.styleable.ResizableGridView_minViewSize;
}
