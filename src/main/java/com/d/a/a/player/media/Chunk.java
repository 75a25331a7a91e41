/*
 * Position, header size, body length and type of one parsed chunk; Track resumes parsing at
 * position + headerSize + length.
 */
package com.d.a.a.player.media;

/**
 * Contains chunk information
 */
public class Chunk {
    public long position;
    public long length;
    public int headerSize;
    public int type;

    protected Chunk() {
        position = 0;
        length = 0;
        headerSize = 0;
        type = 0;
    }
}
