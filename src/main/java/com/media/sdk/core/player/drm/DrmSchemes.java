package com.media.sdk.core.player.drm;

import java.util.UUID;

/**
 * The DRM scheme of protected sources; its id is the one the engine finds in their "uudm" bytes.
 */
public class DrmSchemes {
    public static final UUID SCHEME_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
}
