package com.media.sdk.core.player.drm;

/**
 * A DRM failure with the error code the player reports for it.
 */
public class DrmException extends Exception {
    private final int errorCode;

    public DrmException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
