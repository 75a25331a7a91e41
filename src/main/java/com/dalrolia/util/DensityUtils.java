/*
 * Converts dp to pixels by scaling with densityDpi/160: 10 dp at 480 dpi gives 30 px.
 */
package com.dalrolia.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtils {
	public static int dpToPx(Resources r, int dp) {
	    return Math.round(dp * (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}
}
