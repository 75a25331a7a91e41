package com.d.a.a.a.mp4;

/**
 * The span of a presentation that can be played, in microseconds.
 */
class LiveWindow {
  final long start;
  final long length;

  LiveWindow(long start, long length) {
    this.start = start;
    this.length = length;
  }
}
