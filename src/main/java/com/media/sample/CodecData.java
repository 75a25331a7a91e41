/*
 * Holds three byte arrays, systemId, pssh and defaultKeyId, with no behavior of its own.
 */
package com.media.sample;

public class CodecData {
  byte[] systemId;
  byte[] pssh;
  byte[] defaultKeyId;
}
