/*
 * Base description of a track's samples: codec, language, bitrate and codec private bytes.
 */
package com.media.sample;

public class SampleDescription {
  int sampleDescriptionIndex;
  Track track;
  String mimeType;
  String codecName;
  String language;
  int bitrate;
  byte[] codecPrivateData;
}
