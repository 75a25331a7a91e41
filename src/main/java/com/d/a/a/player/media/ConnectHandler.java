/*
 * Opens an HTTP URL on the sniffer's background looper and reports the outcome to the result
 * handler. Message 0 carries the URL string; a 2xx reply sends the open connection on as what 0,
 * and any failure sends what -1 with a MediaPlayer error code in arg1. Every handled message,
 * whatever its what, ends with quitSafely on the owner's sniff thread, so that thread serves a
 * single request.
 */
package com.d.a.a.player.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ConnectHandler extends Handler {
    private SniffResultHandler responseHandler;
    final HttpSniffer owner;

    public ConnectHandler(HttpSniffer owner, SniffResultHandler responseHandler, Looper looper) {
        super(looper);
        this.owner = owner;
        this.responseHandler = responseHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            HttpURLConnection connection = null;
            String url = (String) (msg.obj);
            try {
                URL urlObj = new URL(url);

                connection = ((HttpURLConnection) (urlObj.openConnection()));
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Asks the server to send the body uncompressed.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                // Integer division keeps the hundreds digit, so 200 to 299 count as success; the
                // connection stays open because the result handler reads its headers and passes it
                // to the chosen source.
                if (connection.getResponseCode() / 100 == 2) {
                    responseHandler.obtainMessage(msg.what, connection).sendToTarget();
                } else {
                    // A rejected connection is closed here because no message hands it on.
                    connection.disconnect();
                    responseHandler.obtainMessage(-1, MediaPlayer.MEDIA_ERROR_IO, 0).sendToTarget();
                }
            } catch (MalformedURLException e) {
                responseHandler.obtainMessage(-1, MediaPlayer.MEDIA_ERROR_MALFORMED, 0).sendToTarget();
            } catch (IOException e) {
                if (connection != null) {
                    connection.disconnect();
                }
                responseHandler.obtainMessage(-1, MediaPlayer.MEDIA_ERROR_IO, 0).sendToTarget();
            }

        }
        owner.sniffThread.quitSafely();
    }
}
