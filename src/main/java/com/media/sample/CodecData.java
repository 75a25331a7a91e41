package com.media.sample;

public class CodecData {
  byte[] keyData;
  byte[] ivData;
  byte[] extraData;
}
