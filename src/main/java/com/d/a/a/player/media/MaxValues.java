/*
 * Running maxima, each starting at Integer.MIN_VALUE so any first value replaces it.
 */
package com.d.a.a.player.media;

public class MaxValues {
    public long maxPosition = Integer.MIN_VALUE;
    public int
            maxSampleSize = Integer.MIN_VALUE,
            maxDuration = Integer.MIN_VALUE;
}
