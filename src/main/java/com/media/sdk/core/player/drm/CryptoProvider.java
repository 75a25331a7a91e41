/*
 * Holds one MediaDrm for a scheme and its init data, one session on it, and the MediaCrypto built
 * on that session. prepare must come first, since it opens the session whose id configure and
 * close use. configure fetches keys on a background thread and answers through a Handler message,
 * while open forwards the DRM's events to a SourceListener. close ends the session but keeps the
 * MediaDrm, which release frees together with the crypto.
 */
package com.media.sdk.core.player.drm;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Handler;

import com.media.sdk.core.MediaEvent;
import com.media.sdk.core.source.events.SourceEvent;
import com.media.sdk.core.source.events.SourceListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * A session of the device's DRM (MediaDrm) and the MediaCrypto that the decoders use with it.
 */
public class CryptoProvider {
    private final UUID scheme;
    private final byte[] initData;
    private final MediaDrm drm;
    private byte[] sessionId;
    private MediaCrypto crypto;

    CryptoProvider(UUID scheme, byte[] initData) throws UnsupportedSchemeException {
        this.scheme = scheme;
        this.initData = initData;
        this.drm = new MediaDrm(scheme);
    }

    public void prepare() throws DrmException {
        try {
            this.sessionId = this.drm.openSession();
            this.crypto = new MediaCrypto(this.scheme, this.sessionId);
        } catch (Exception e) {
            // A failure to open the session or to build the crypto becomes a DrmException with
            // code -2000, keeping the cause.
            throw new DrmException(-2000, e);
        }
    }

    public MediaCrypto getMediaCrypto() {
        return this.crypto;
    }

    /**
     * Fetches the keys of keyType (MediaDrm.KEY_TYPE_*) for mime from the license server on a
     * thread of its own, then sends message 26 to handler: obj true when they are in place, or
     * false with the error code in arg1.
     */
    public void configure(final String mime, final int keyType, final Handler handler) {
        new Thread("DrmKeys") {
            @Override
            public void run() {
                try {
                    MediaDrm.KeyRequest request = drm.getKeyRequest(sessionId, initData, mime, keyType, null);
                    // The request bytes are POSTed, as setDoOutput enables, to the license URL
                    // that the DRM put in its request.
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getDefaultUrl()).openConnection();
                    connection.setDoOutput(true);
                    try (OutputStream body = connection.getOutputStream()) {
                        body.write(request.getData());
                    }
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    // The whole response is gathered in 4096-byte reads until the end of the
                    // stream, then given to the DRM.
                    try (InputStream input = connection.getInputStream()) {
                        byte[] chunk = new byte[4096];
                        for (int count; (count = input.read(chunk)) != -1; ) {
                            response.write(chunk, 0, count);
                        }
                    }
                    drm.provideKeyResponse(sessionId, response.toByteArray());
                    handler.obtainMessage(26, 0, 0, true).sendToTarget();
                } catch (Exception e) {
                    // Any failure, including an HTTP error status or the DRM rejecting the
                    // response, is reported as false with -2000, because this thread has no caller
                    // to throw to.
                    handler.obtainMessage(26, -2000, 0, false).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Reports the DRM's events for the session to listener.
     */
    public void open(Context context, final SourceListener listener) {
        this.drm.setOnEventListener(new MediaDrm.OnEventListener() {
            @Override
            public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
                // Only the event type and extra reach the listener; the session id and data are
                // dropped.
                listener.onMediaEvent(new MediaEvent(event, extra));
            }
        });
        listener.onSourceStart(new SourceEvent());
    }

    /**
     * Closes the session; the DRM stays for another one.
     */
    public void close() throws DrmException {
        // Before prepare, or after a successful close, the id is null, so close then does nothing.
        if (this.sessionId != null) {
            try {
                this.drm.closeSession(this.sessionId);
            } catch (RuntimeException e) {
                throw new DrmException(-2000, e);
            }
            // The id is cleared only after closing succeeds, so a failed close can be retried.
            this.sessionId = null;
        }
    }

    public void release() {
        if (this.crypto != null) {
            this.crypto.release();
        }
        this.drm.release();
    }
}
