package com.dalrolia;

import com.dalrolia.smallapp.viewer.R;

/**
 * The dimensions of the library, merged into the app's resources.
 */
public final class AppDimens {
    public static final int thumbnail_heigh_width = R.dimen.thumbnail_heigh_width;
}
