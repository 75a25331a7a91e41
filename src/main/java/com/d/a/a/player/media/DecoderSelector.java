/*
 * Returns the name of the first non-encoder codec on the device that lists a MIME type, compared
 * ignoring case, with ".secure" appended when a secure decoder is asked for. selectDecoder throws
 * IllegalArgumentException for an empty array or when no codec matches; a null array is accepted.
 * When an array is given, its first slot receives the matching codec's info.
 */
package com.d.a.a.player.media;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Finds a decoder for a MIME type, optionally its secure variant.
 */
public class DecoderSelector {
    public static String selectDecoder(String mimeType, boolean isSecure, MediaCodecInfo[] mediaCodecInfos) {
        if (mediaCodecInfos != null && mediaCodecInfos.length == 0) {
            throw new IllegalArgumentException();
        } else {
            String result = findDecoderName(mimeType, isSecure, mediaCodecInfos);
            // null from the search means no decoder lists the type.
            if (result == null) {
                throw new IllegalArgumentException();
            } else {
                return result;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String findDecoderName(String mimeType, boolean secureDecoder, MediaCodecInfo[] mediaCodecInfos) {
        String name;
        MediaCodecInfo mediaCodecInfo = null;

        // The search always walks the platform codec list; the passed array is only written to,
        // never read.
        int codecCount = MediaCodecList.getCodecCount();
        for (int index = 0; index < codecCount; ++index) {
            mediaCodecInfo = MediaCodecList.getCodecInfoAt(index);
            if (!mediaCodecInfo.isEncoder()) {
                int i = 0;
                for (String[] types = mediaCodecInfo.getSupportedTypes(); i < types.length; ++i) {
                    String type = types[i];
                    if (type.equalsIgnoreCase(mimeType)) {
                        name = mediaCodecInfo.getName();
                        if (secureDecoder) {
                            name = name + ".secure";
                        }

                        // hand the matching codec info back to the caller
                        if (mediaCodecInfos != null) {
                            mediaCodecInfos[0] = mediaCodecInfo;
                        }
                        return name;
                    }
                }
            }
        }

        return null;
    }
}
