/*
 * Links an icon language to a track id and a 1-based entry index; each field is -1 until set.
 */
package com.d.a.a.player.media;

class IconLangRef
{
    public int trackId = -1;
    public int entryIndex = -1;
    public int langIndex = -1;
}
