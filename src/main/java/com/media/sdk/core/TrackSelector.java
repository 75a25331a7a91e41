package com.media.sdk.core;

/**
 * Picks the variant of each track to load. The int arrays are indexed by TrackType ordinal:
 * available holds the chosen track of each type (-1 none), selected receives its variant.
 */
public interface TrackSelector {
    /**
     * DASH: available holds adaptation set indices, selected receives indices into
     * representations.
     */
    void setRepresentations(int[] available, Representation[] representations, int[] selected);

    /**
     * Smooth Streaming: available holds indices into formats, selected receives indices into
     * their descriptors.
     */
    void selectInitialTracks(int[] available, Format[] formats, int[] selected);

    /**
     * Selects again for the bitrate estimate (bits per second); true when a selection changed.
     */
    boolean updateSelection(long bitrateEstimate, int[] available, int[] selected);
}
