package com.media.sdk.core;

/**
 * Estimates the bandwidth from the downloads reported to it: the mean of the previous estimate
 * and the rate of the newest download. -1 until the first report.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {
    private long bitrateEstimate = -1;

    public synchronized void onTransfer(long bytes, long elapsedMs) {
        long bitrate = bytes * 8000 / Math.max(1, elapsedMs);
        bitrateEstimate = bitrateEstimate < 0 ? bitrate : (bitrateEstimate + bitrate) / 2;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
