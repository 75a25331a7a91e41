/*
 * Groups a track id, which is -1 until read, with its list of chunk descriptors.
 */
package com.d.a.a.player.media;

import java.util.ArrayList;

class TrackEntry
{
    int trackId = -1;
    ArrayList entries;
}
