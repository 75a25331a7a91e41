package com.d.a.a.player.media;

import java.nio.ByteBuffer;

/**
 * The parameter sets of an avcC record, each behind a start code: SPS (csd-0) and PPS (csd-1)
 */
public class CodecBuffers {
    ByteBuffer sps;
    ByteBuffer pps;

    protected CodecBuffers() {
    }
}
