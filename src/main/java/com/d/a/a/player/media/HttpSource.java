/*
 * Opens an HTTP request at a byte position and hands its body stream to a Loader thread that fills
 * the shared RingBuffer, which subclasses can read. Both constructors start the first download at
 * once, so a failing request surfaces as an IOException from construction. Moving to a new
 * position needs stopLoading first, which cancels, disconnects and joins the loader, and then
 * resetBuffer. close marks the source closed, so later checkOpen calls throw, and stops the
 * loader.
 */
package com.d.a.a.player.media;

import android.os.Handler;

import com.media.sdk.core.BandwidthMeter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Progressive HTTP reading: a loader thread downloads the resource from seekPosition on into a
 * ring buffer of cacheSize bytes. Moving far away stops the download and starts a range request
 * at the new position (stopLoading, resetBuffer).
 */
public abstract class HttpSource extends DataReader {
    /** Stream position of the buffer's read pointer. */
    protected long currentPosition;
    /** Stream position where the current download started. */
    protected long seekPosition;
    /**
     * Capacity in bytes of the ring buffer created with it.
     */
    protected int cacheSize;
    /**
     * Total resource length in bytes, or -1 while unknown; getLength returns it as is.
     */
    protected long contentLength;
    protected Handler handler;
    protected final RingBuffer buffer;
    private final URL url;
    private final int timeoutMs;
    private HttpURLConnection connection;
    /**
     * Null while no download runs, which lets stopLoading be called again without effect.
     */
    private Loader loader;
    private boolean closed;

    protected HttpSource(String url, long position, int bufferSize, int timeoutMs, Handler handler, BandwidthMeter bandwidthMeter) throws IOException {
        this.url = new URL(url);
        this.timeoutMs = timeoutMs;
        this.cacheSize = bufferSize;
        this.handler = handler;
        this.buffer = new RingBuffer(bufferSize);
        this.currentPosition = position;
        this.seekPosition = position;
        this.contentLength = -1;
        startLoading();
    }

    /**
     * Reads from a connection that is already set up; currentPosition and seekPosition keep their
     * default of 0, and contentLength is the connection's own header value, -1 when unknown.
     */
    public HttpSource(HttpURLConnection connection, int bufferSize, Handler handler, BandwidthMeter bandwidthMeter) throws IOException {
        this.url = connection.getURL();
        this.timeoutMs = connection.getReadTimeout();
        this.cacheSize = bufferSize;
        this.handler = handler;
        this.buffer = new RingBuffer(bufferSize);
        this.contentLength = connection.getContentLengthLong();
        startLoading(connection);
    }

    protected void checkOpen() throws IOException {
        if (this.closed) {
            throw new IOException("Source closed");
        }
    }

    /**
     * Stops the download and waits for the loader thread to end.
     */
    protected void stopLoading() {
        // Setting cancelled before disconnecting keeps the loader from marking the buffer aborted
        // when its read then fails; interrupt wakes it from its sleep while the buffer is full.
        if (this.loader != null) {
            this.loader.cancelled = true;
            this.connection.disconnect();
            this.loader.interrupt();
            try {
                // Joining ensures no write lands in the buffer after resetBuffer clears it.
                this.loader.join();
            } catch (InterruptedException ignored) {
            }
            this.loader = null;
        }
    }

    /**
     * Empties the buffer and downloads from seekPosition on. The loading must be stopped.
     */
    protected void resetBuffer() throws IOException {
        this.buffer.clear();
        startLoading();
    }

    private void startLoading() throws IOException {
        HttpURLConnection request = (HttpURLConnection) this.url.openConnection();
        request.setConnectTimeout(this.timeoutMs);
        request.setReadTimeout(this.timeoutMs);
        request.setRequestProperty("Accept-Encoding", "identity");
        // Only a nonzero position gets a Range header, e.g. seekPosition 1000 sends "bytes=1000-".
        if (this.seekPosition > 0) {
            request.setRequestProperty("Range", "bytes=" + this.seekPosition + "-");
        }
        // A range response's length counts only the bytes from seekPosition on, so adding it gives
        // the total, e.g. 1000 + 9000 = 10000. Reading the length sends the request, so the
        // headers above must already be set.
        if (this.contentLength == -1 && request.getContentLengthLong() != -1) {
            this.contentLength = this.seekPosition + request.getContentLengthLong();
        }
        startLoading(request);
    }

    private void startLoading(HttpURLConnection request) throws IOException {
        this.connection = request;
        this.loader = new Loader(request.getInputStream(), this.buffer);
        this.loader.start();
    }

    @Override
    public long getLength() throws IOException {
        return this.contentLength;
    }

    @Override
    public void close() {
        this.closed = true;
        stopLoading();
    }

    /**
     * Copies the response into the buffer while there is room.
     */
    private static class Loader extends Thread {
        private final InputStream input;
        private final RingBuffer buffer;
        volatile boolean cancelled;

        Loader(InputStream input, RingBuffer buffer) {
            super("HttpLoader");
            this.input = input;
            this.buffer = buffer;
        }

        @Override
        public void run() {
            // Reads go through a 16 KiB chunk.
            byte[] chunk = new byte[16 * 1024];
            try {
                while (!this.cancelled) {
                    int space = this.buffer.freeSpace();
                    // A full buffer is polled every 10 ms until the reader frees space with
                    // reclaim.
                    if (space == 0) {
                        Thread.sleep(10L);
                        continue;
                    }
                    // Never asks for more than the free space, so a write cannot overwrite bytes
                    // still kept.
                    int count = this.input.read(chunk, 0, Math.min(space, chunk.length));
                    if (count == -1) {
                        this.buffer.setEndOfStream();
                        break;
                    }
                    this.buffer.write(chunk, 0, count);
                }
            } catch (IOException | InterruptedException e) {
                // A cancelled download fails by design; only other failures abort the buffer, so
                // available then throws.
                if (!this.cancelled) {
                    this.buffer.abort();
                }
            }
        }
    }
}
