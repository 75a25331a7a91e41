/*
 * Pairs a track id and an IPMP tag with the descriptor bytes collected for them.
 */
package com.d.a.a.player.media;

class IpmpEntry
{
    int trackId = 0;
    int ipmpTag = 0;
    byte[] ipmpData;
}
