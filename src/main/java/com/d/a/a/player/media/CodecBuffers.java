package com.d.a.a.player.media;

import java.nio.ByteBuffer;

/**
 * Holds codec's input and output buffers
 */
public class CodecBuffers {
    ByteBuffer inputBuffers;
    ByteBuffer outputBuffers;

    protected CodecBuffers() {
    }
}
