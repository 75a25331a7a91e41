package com.d.a.a.player.media;

import android.os.Handler;

import com.media.sdk.core.BandwidthMeter;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Random access to media bytes: positional reads (read) plus big-endian reads at a cursor
 * (readInt, readShort, readLong, readFully, skip). This class reads a range of a file;
 * HttpSampleSource reads over HTTP.
 */
public class DataReader {
    private static final int HTTP_TIMEOUT_MS = 5000;

    private final FileChannel channel;
    private final FileInputStream ownStream;
    private final long offset;
    private final long length;
    private long position;
    private final byte[] scratch = new byte[8];

    protected DataReader() {
        this.channel = null;
        this.ownStream = null;
        this.offset = 0;
        this.length = -1;
    }

    /**
     * Reads length bytes of the file from offset on. ownStream, when set, was opened here and
     * is closed with the reader; a caller's descriptor stays open.
     */
    private DataReader(FileInputStream stream, FileInputStream ownStream, long offset, long length) {
        this.channel = stream.getChannel();
        this.ownStream = ownStream;
        this.offset = offset;
        this.length = length;
    }

    public static DataReader open(FileDescriptor fd, long offset, long length) {
        if (fd == null || !fd.valid()) {
            throw new IllegalArgumentException("Invalid file descriptor");
        }
        return new DataReader(new FileInputStream(fd), null, offset, length);
    }

    public static DataReader open(HttpURLConnection connection, int bufferSize, Handler handler, BandwidthMeter bandwidthMeter) throws IOException {
        return new HttpSampleSource(connection, bufferSize, handler, bandwidthMeter);
    }

    /**
     * Opens an http(s) URL from offset on, or a file path reading length bytes from offset.
     * reserved has no use yet; the factory passes false.
     */
    public static DataReader open(String uri, long offset, long length, int bufferSize, Handler handler, BandwidthMeter bandwidthMeter, boolean reserved) throws IOException {
        if (isHttpUrl(uri)) {
            return new HttpSampleSource(uri, offset, bufferSize, HTTP_TIMEOUT_MS, handler, bandwidthMeter);
        }
        FileInputStream stream = new FileInputStream(uri);
        return new DataReader(stream, stream, offset, length);
    }

    /**
     * Reads the bytes of data, e.g. a downloaded segment.
     */
    public static DataReader open(final byte[] data) {
        return new DataReader() {
            @Override
            public int read(long position, byte[] dst, int length) {
                int count = (int) Math.max(0, Math.min(length, data.length - position));
                System.arraycopy(data, (int) position, dst, 0, count);
                return count;
            }

            @Override
            public long getLength() {
                return data.length;
            }
        };
    }

    public static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Reads up to length bytes at position (from the start of the media) into dst. Returns the
     * count read, which is short only at the end of the data. The cursor does not move.
     */
    public int read(long position, byte[] dst, int length) throws IOException {
        ByteBuffer target = ByteBuffer.wrap(dst, 0, (int) Math.min(length, Math.max(0, this.length - position)));
        while (target.hasRemaining()) {
            if (this.channel.read(target, this.offset + position + target.position()) < 0) {
                break;
            }
        }
        return target.position();
    }

    public void readFully(byte[] dst) throws IOException {
        if (read(this.position, dst, dst.length) != dst.length) {
            throw new EOFException();
        }
        this.position += dst.length;
    }

    private long readBytes(int count) throws IOException {
        if (read(this.position, this.scratch, count) != count) {
            throw new EOFException();
        }
        this.position += count;
        long value = 0;
        for (int i = 0; i < count; ++i) {
            value = value << 8 | (this.scratch[i] & 0xFF);
        }
        return value;
    }

    public int readInt() throws IOException {
        return (int) readBytes(4);
    }

    public short readShort() throws IOException {
        return (short) readBytes(2);
    }

    public long readLong() throws IOException {
        return readBytes(8);
    }

    /**
     * Moves the cursor by count bytes; a negative count moves it back.
     */
    public void skip(long count) {
        this.position += count;
    }

    public long getPosition() {
        return this.position;
    }

    public long getLength() throws IOException {
        return this.length;
    }

    /**
     * Asks for length bytes from position on to be loaded; the cursor does not move. The readers
     * here have them, or load them in order.
     */
    public void seek(long position, long length) {
    }

    public void seekTo(long position) throws IOException {
        this.position = position;
    }

    /**
     * Rewinds the cursor to the start, e.g. before the next parser probes the data.
     */
    public void reset() {
        this.position = 0;
    }

    public Availability getAvailability(long position, int length) {
        return Availability.AVAILABLE;
    }

    /**
     * Asks for the data at position to be made available (see getAvailability).
     */
    public void requestPosition(long position) throws IOException {
        seekTo(position);
    }

    public void close() throws IOException {
        if (this.ownStream != null) {
            this.ownStream.close();
        }
    }
}
