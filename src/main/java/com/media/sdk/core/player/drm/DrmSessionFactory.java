package com.media.sdk.core.player.drm;

import android.media.UnsupportedSchemeException;

import java.util.Map;
import java.util.UUID;

public class DrmSessionFactory {
    /**
     * A session of the device's DRM for scheme; initData maps the scheme to its init data (pssh).
     */
    public static CryptoProvider createSession(UUID scheme, Map initData) throws UnsupportedSchemeException {
        return new CryptoProvider(scheme, (byte[]) initData.get(scheme));
    }
}
