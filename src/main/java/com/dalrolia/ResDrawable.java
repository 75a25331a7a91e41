package com.dalrolia;

import com.dalrolia.smallapp.viewer.R;

/**
 * The drawables of the small-app library, merged into the app's resources.
 */
public final class ResDrawable {
    public static final int smallapp_bg_drawable = R.drawable.smallapp_bg_drawable;
}
