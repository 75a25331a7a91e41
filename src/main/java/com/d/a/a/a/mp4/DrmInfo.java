package com.d.a.a.a.mp4;

/**
 * The content protection of an MPD: the DRM system id and its pssh data.
 */
class DrmInfo {
  byte[] uuid;
  byte[] pssh;
}
