/*
 * Sample description that adds an audio channel count, sample size and sample rate.
 */
package com.media.sample;

public class AudioSampleDescription extends SampleDescription {
  int channelCount;
  int sampleSize;
  int sampleRate;
}
