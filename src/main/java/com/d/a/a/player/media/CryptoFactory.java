package com.d.a.a.player.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the DRM data found in media files.
 */
public class CryptoFactory {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of the bytes, two digits each, e.g. {0x4D, 0x0A} gives "4D0A".
     */
    public static String toHex(byte[] data) {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            hex[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0xF];
            hex[i * 2 + 1] = HEX_DIGITS[data[i] & 0xF];
        }
        return new String(hex);
    }

    /**
     * The DRM data as the "json_drm" format string: a JSON object whose "data" holds the bytes in hex.
     */
    public static String buildDrmJson(byte[] data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("data", toHex(data));
        return json.toString();
    }
}
