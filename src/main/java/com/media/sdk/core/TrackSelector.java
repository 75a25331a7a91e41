package com.media.sdk.core;

/**
 * Picks the variants of a stream's tracks (DASH, Smooth Streaming). Sources that have no
 * variants take it and leave it unused.
 */
public interface TrackSelector {
}
