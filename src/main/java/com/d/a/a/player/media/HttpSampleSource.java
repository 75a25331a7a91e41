/*
 * Serves random-access reads from an HTTP stream through the buffer inherited from HttpSource,
 * deciding on each read whether to rewind, skip, wait for the download, or restart it at the
 * requested offset. currentPosition tracks where the buffer's read cursor stands in the stream. A
 * jump the buffer cannot cover stops loading and resets the buffer to seekPosition, which also
 * sends message 8 to the handler. getAvailability applies the same distance rules without moving,
 * so callers can check before reading.
 */
package com.d.a.a.player.media;

import android.os.Handler;

import com.media.sdk.core.BandwidthMeter;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpSampleSource extends HttpSource {

    protected HttpSampleSource(final String url, final long position, final int bufferSize, final int timeoutMs, final Handler handler, BandwidthMeter bandwidthMeter) throws IOException {
        super(url, position, bufferSize, timeoutMs, handler, bandwidthMeter);
    }

    public HttpSampleSource(HttpURLConnection connection, int bufferSize, Handler handler, BandwidthMeter bandwidthMeter) throws IOException {
        super(connection, bufferSize, handler, bandwidthMeter);
    }

    @Override
    public int read(final long position, final byte[] dst, final int length) throws IOException {
        checkOpen();
        // When the buffer is nearly full yet holds little unread data, space is reclaimed first:
        // with cacheSize 2,000,000 this fires once free space is below 10,000 bytes and fewer than
        // 200,000 are unread, and frees 200,000.
        if (this.buffer.freeSpace() < super.cacheSize / 200 && this.buffer.available() < super.cacheSize / 10) {
            this.buffer.reclaim(super.cacheSize / 10);
        }
        // A backward jump still held by the buffer is served by rewinding; a backward jump beyond
        // it falls through to the last branch and restarts the download.
        if (super.currentPosition > position && this.buffer.canRewind(super.currentPosition - position)) {
            this.buffer.rewind(super.currentPosition - position);
        } else if (super.currentPosition < position) {
            if (this.buffer.canSkip(position - super.currentPosition)) {
                this.buffer.skip(position - super.currentPosition);
            } else {
                if (!this.buffer.canFit(position - super.currentPosition + length)) {
                    this.buffer.reclaim(super.cacheSize / 10);
                }
                // Waiting is chosen only when the target fits and lies less than a third of the
                // cache ahead: with cacheSize 3,000,000, a target 900,000 bytes ahead waits, while
                // one 1,200,000 ahead restarts the download.
                if (this.buffer.canFit(position - super.currentPosition + length) && position - super.currentPosition < super.cacheSize / 3) {
                    final Object obj = new Object();

                    // wait until the requested position has been buffered
                    while (!this.buffer.canSkip(position - super.currentPosition)) {
                        synchronized (obj) {
                            try {
                                // Polls every 50 ms; an interrupt is swallowed and polling goes
                                // on.
                                obj.wait(50L);
                                // The data ended, or the download failed, before position. The
                                // rest may have come with the end during the wait.
                                if ((this.buffer.isAborted() || this.buffer.isEndOfStream()) && !this.buffer.canSkip(position - super.currentPosition)) {
                                    return -1;
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    this.buffer.skip(position - super.currentPosition);
                } else {
                    super.currentPosition = position;
                    super.seekPosition = position;
                    this.stopLoading();
                    this.resetBuffer();
                }
            }
        } else if (super.currentPosition != position) {
            super.currentPosition = position;
            super.seekPosition = position;
            this.stopLoading();
            this.resetBuffer();
        }
        // Reads until length bytes arrive, pausing 1 ms between partial reads; a negative return
        // before that throws, so a caller gets exactly length bytes, -1 from the wait above, or an
        // exception.
        int offset = 0;
        super.currentPosition = position;
        while (true) {
            int read = this.buffer.read(dst, offset, length - offset);
            if (read > -1) {
                super.currentPosition += read;
                offset += read;
                if (offset < length) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (offset < length) {
                    continue;
                }
            }
            if (offset < length) {
                throw new IOException("Not enough data read");
            }
            return offset;
        }
    }

    @Override
    protected void resetBuffer() throws IOException {
        super.resetBuffer();
        this.sendMessage(8);
    }

    /**
     * Mirrors read without moving: AVAILABLE at the current offset or within rewind or skip reach;
     * NOT_AVAILABLE with no buffer, for a backward jump past it, or for a target more than a third
     * of the cache ahead; IN_FUTURE otherwise, including while aborted.
     */
    @Override
    public Availability getAvailability(final long position, final int length) {
        Availability availability;
        if (this.buffer == null) {
            availability = Availability.NOT_AVAILABLE;
        } else if (this.buffer.isAborted()) {
            availability = Availability.IN_FUTURE;
        } else {
            availability = Availability.IN_FUTURE;
            if (super.currentPosition == position) {
                availability = Availability.AVAILABLE;
            } else if (super.currentPosition > position) {
                if (this.buffer.canRewind(super.currentPosition - position)) {
                    availability = Availability.AVAILABLE;
                } else {
                    availability = Availability.NOT_AVAILABLE;
                }
            } else if (this.buffer.canSkip(position - super.currentPosition)) {
                availability = Availability.AVAILABLE;
            } else if (position - super.currentPosition > super.cacheSize / 3) {
                availability = Availability.NOT_AVAILABLE;
            }
        }
        return availability;
    }

    @Override
    public void seekTo(final long seekPoint) throws IOException {
        super.currentPosition = seekPoint;
        super.seekPosition = seekPoint;
        this.stopLoading();
        this.resetBuffer();
    }

    public int getBufferedPercent() {
        try {
            if (this.buffer != null) {
                // Counts bytes consumed plus those buffered: currentPosition 300, 200 available
                // and contentLength 1000 give 50; an unknown or negative length clamps to 0.
                int percent = (int) ((this.currentPosition + this.buffer.available()) * 100.0 / this.contentLength);
                if (percent > 100) {
                    percent = 100;
                }
                if (percent < 0) {
                    percent = 0;
                }
                return percent;
            }
        } catch (IOException e) {
        }
        return 0;
    }

    public int getBufferedBytes() {
        try {
            return this.buffer.available();
        } catch (IOException ignored) {
        }
        return 0;
    }

    private void sendMessage(final int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public boolean isEndOfData() {
        return this.buffer == null || this.buffer.isEndOfStream();
    }
}
