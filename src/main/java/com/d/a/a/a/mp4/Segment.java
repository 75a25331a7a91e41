/*
 * Holds one indexed subsegment: its file offset, byte size, and start and duration in
 * microseconds.
 */
package com.d.a.a.a.mp4;

class Segment {
  
  int size;
  long offset;
  long startTime;
  long duration;
}
