/*
 * Produces an audio session id for playback. With Lollipop or later and a context, the
 * AudioManager service generates it. AUDIO_SESSION_ID_GENERATE means no id was produced, so the
 * code then opens a short-lived AudioTrack and reads that track's id.
 */
package com.d.a.a.player.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class AudioSessionIds {
    public static int getAudioSessionId(Context context) {
        int sessionId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            sessionId = createSessionIdFromService(context);
        }
        // AUDIO_SESSION_ID_GENERATE is 0, so this also catches older devices and a null context,
        // where sessionId was never set.
        if (sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE) {
            sessionId = createSessionIdFromTrack();
        }
        return sessionId;
    }

    @TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
    private static int createSessionIdFromService(Context context) {
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                return am.generateAudioSessionId();
            }
        }
        return AudioManager.AUDIO_SESSION_ID_GENERATE;
    }

    private static int createSessionIdFromTrack() {
        int sessionId;
        AudioTrack track = null;
        try {
            // The smallest track (8 kHz mono 8-bit, minimum buffer) is enough, since only its id
            // is needed; finally releases it.
            int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, minBufSize, AudioTrack.MODE_STREAM);
            sessionId = track.getAudioSessionId();
        } catch (IllegalArgumentException e) {
            sessionId = 0;
        } finally {
            if (track != null) {
                track.release();
            }
        }
        return sessionId;
    }

}
