/*
 * Holds the byte offset and length of one stored item; both stay -1 until read.
 */
package com.d.a.a.player.media;

class ChunkInfo
{
    public int offset = -1;
    public int length = -1;
}
