/*
 * Stand-in for the small-app host SDK (com.sony.smallapp), which no registry serves: the SDK's
 * version, as the host reports it.
 */
package com.sony.smallapp;

public class SdkInfo {

    public static class VERSION {
        public static final int API_LEVEL = 2;
    }
}
