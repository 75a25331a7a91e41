package com.d.a.a.a.mp4;

import com.media.sdk.core.Representation;

/**
 * A representation as its loader needs it: where its file is, and how much of the file's start
 * holds the initialization and the segment index (sidx).
 */
class TrackInfo {
  final Representation representation;
  /** Share of the buffer budget. */
  final int weight;
  final String url;
  /** Last byte of the initialization and index ranges. */
  final long indexEnd;

  TrackInfo(Representation representation, String url, long indexEnd) {
    this.representation = representation;
    this.weight = representation.bandwidth;
    this.url = url;
    this.indexEnd = indexEnd;
  }
}
