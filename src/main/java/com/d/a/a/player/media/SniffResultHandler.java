/*
 * Receives the sniff outcome on the thread that created it and installs a source into the
 * HttpSniffer, which it reaches through a weak reference. what 0 carries the open connection; what
 * -1 carries a MediaPlayer error code in arg1, which is posted through the sniffer.
 */
package com.d.a.a.player.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.media.sample.DashSource;
import com.d.a.a.a.mp4.FrameworkExtractor;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

class SniffResultHandler extends Handler {
    private WeakReference owner;

    public SniffResultHandler(WeakReference owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        HttpSniffer httpSniffer = (HttpSniffer) (owner.get());
        // A sniffer that is gone takes no source.
        if (httpSniffer == null) {
            return;
        }
        if (msg.what == 0) {
            HttpURLConnection connection = (HttpURLConnection) msg.obj;
            String contentType = connection.getHeaderField("Content-Type");

            // The Content-Type header and the URL pick the source: FrameworkExtractor first, then
            // DashSource, and DataSourceExtractor for anything neither accepts.
            if (FrameworkExtractor.canHandle(contentType, httpSniffer.url)) {
                httpSniffer.source = new FrameworkExtractor(connection, httpSniffer.playerHandler, httpSniffer.bufferSize);
            } else if (DashSource.canHandle(contentType, httpSniffer.url)) {
                httpSniffer.source = new DashSource(connection, httpSniffer.playerHandler, httpSniffer.bufferSize);
            } else {
                httpSniffer.source = new DataSourceExtractor(connection, httpSniffer.playerHandler, httpSniffer.bufferSize);
            }

            if (httpSniffer.source != null) {
                // Settings stored on the sniffer before the source existed are passed on before
                // prepare, so the source has them from its start.
                httpSniffer.source.setBandwidthMeter(httpSniffer.bandwidthMeter);
                httpSniffer.source.setTrackSelector(httpSniffer.trackSelector);
                httpSniffer.source.prepare();
            } else {
                httpSniffer.postError(MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            }
        } else if (msg.what == -1) {
            httpSniffer.postError(msg.arg1);
        }
    }
}
