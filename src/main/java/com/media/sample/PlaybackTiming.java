/*
 * Start time, duration and playback rate, with the rate defaulting to 1.
 */
package com.media.sample;

public class PlaybackTiming {
  public long startTime;
  public long duration;
  public int rate = 1;
}
