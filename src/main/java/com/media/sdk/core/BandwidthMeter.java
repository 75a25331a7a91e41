package com.media.sdk.core;

/**
 * Estimates the bandwidth of the network reads.
 */
public interface BandwidthMeter {
    long getBitrateEstimate();
}
