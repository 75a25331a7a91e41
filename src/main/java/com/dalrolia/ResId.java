package com.dalrolia;

import com.dalrolia.smallapp.viewer.R;

/**
 * The ids of the small-app library, merged into the app's resources.
 */
public final class ResId {
    public static final int background_base = R.id.background_base;
}
