package com.d.a.a.player.media;

import java.io.IOException;

/**
 * Byte ring buffer between an HTTP loader thread (write) and a reader. Bytes already read stay
 * kept behind the read pointer, so the reader can rewind, until reclaim drops them.
 * Positions count bytes since the last clear.
 */
class RingBuffer {
    private final byte[] data;
    private long start;
    private long readPosition;
    private long writePosition;
    private boolean endOfStream;
    private boolean aborted;

    RingBuffer(int capacity) {
        this.data = new byte[capacity];
    }

    synchronized void clear() {
        this.start = 0;
        this.readPosition = 0;
        this.writePosition = 0;
        this.endOfStream = false;
        this.aborted = false;
    }

    synchronized int freeSpace() {
        return (int) (this.data.length - (this.writePosition - this.start));
    }

    /**
     * Bytes loaded ahead of the read pointer. Throws once the download failed.
     */
    synchronized int available() throws IOException {
        if (this.aborted) {
            throw new IOException("Download aborted");
        }
        return (int) (this.writePosition - this.readPosition);
    }

    /**
     * Drops up to count of the kept bytes behind the read pointer, oldest first.
     */
    synchronized void reclaim(int count) {
        this.start = Math.min(this.start + count, this.readPosition);
    }

    synchronized boolean canRewind(long count) {
        return this.readPosition - count >= this.start;
    }

    synchronized void rewind(long count) {
        this.readPosition -= count;
    }

    synchronized boolean canSkip(long count) {
        return this.readPosition + count <= this.writePosition;
    }

    synchronized void skip(long count) {
        this.readPosition += count;
    }

    /**
     * Whether count bytes from the read pointer on fit beside the kept bytes.
     */
    synchronized boolean canFit(long count) {
        return this.readPosition - this.start + count <= this.data.length;
    }

    synchronized boolean isAborted() {
        return this.aborted;
    }

    synchronized boolean isEndOfStream() {
        return this.endOfStream;
    }

    synchronized void setEndOfStream() {
        this.endOfStream = true;
    }

    synchronized void abort() {
        this.aborted = true;
    }

    /**
     * Copies up to length loaded bytes to dst. Returns 0 while nothing is loaded yet, and -1
     * when nothing more will come.
     */
    synchronized int read(byte[] dst, int offset, int length) {
        int count = (int) Math.min(length, this.writePosition - this.readPosition);
        if (count == 0) {
            return this.endOfStream || this.aborted ? -1 : 0;
        }
        copy(this.readPosition, dst, offset, count, false);
        this.readPosition += count;
        return count;
    }

    /**
     * Appends length bytes; the caller checked freeSpace.
     */
    synchronized void write(byte[] src, int offset, int length) {
        copy(this.writePosition, src, offset, length, true);
        this.writePosition += length;
    }

    private void copy(long position, byte[] bytes, int offset, int length, boolean intoBuffer) {
        while (length > 0) {
            int index = (int) (position % this.data.length);
            int count = Math.min(length, this.data.length - index);
            if (intoBuffer) {
                System.arraycopy(bytes, offset, this.data, index, count);
            } else {
                System.arraycopy(this.data, index, bytes, offset, count);
            }
            position += count;
            offset += count;
            length -= count;
        }
    }
}
