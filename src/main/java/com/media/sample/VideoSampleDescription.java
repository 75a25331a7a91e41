/*
 * Video sample description holding dimensions and a NAL length size that defaults to 4.
 */
package com.media.sample;

public class VideoSampleDescription extends SampleDescription {
  int width;
  int height;
  int nalLengthSize = 4;
}
