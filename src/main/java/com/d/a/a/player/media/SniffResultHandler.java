package com.d.a.a.player.media;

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

            if (FrameworkExtractor.canHandle(contentType, httpSniffer.url)) {
                httpSniffer.source = new FrameworkExtractor((HttpURLConnection) msg.obj, httpSniffer.callbackHandler, httpSniffer.timeoutMs);
            } else if (DashSource.canHandle(contentType, httpSniffer.url)) {
                httpSniffer.source = new DashSource((HttpURLConnection) msg.obj, httpSniffer.callbackHandler, httpSniffer.timeoutMs);
            } else {
                httpSniffer.source = new DataSourceExtractor(connection, httpSniffer.callbackHandler, httpSniffer.timeoutMs);
            }

            if (httpSniffer.source != null) {
                httpSniffer.source.setCallback(httpSniffer.listener);
                httpSniffer.source.setOption(httpSniffer.sourceListener);
                httpSniffer.source.prepare();
            } else {
                httpSniffer.postStatus(-1010);
            }
        } else if (msg.what == -1) {
            httpSniffer.postStatus(msg.arg1);
        }
    }
}
