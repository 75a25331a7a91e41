package com.media.sdk.core;

/**
 * Picks for each track the variant of the highest bitrate not above the bandwidth estimate, or
 * the lowest one when none fits; the first selection, without an estimate, is the lowest.
 */
public class DefaultTrackSelector implements TrackSelector {
    private Representation[] representations;
    private Format[] formats;

    /**
     * @param totalBudget the buffer budget of the source; the choice does not depend on it.
     */
    public DefaultTrackSelector(int totalBudget) {
    }

    @Override
    public void setRepresentations(int[] available, Representation[] representations, int[] selected) {
        this.representations = representations;
        this.formats = null;
        updateSelection(-1, available, selected);
    }

    @Override
    public void selectInitialTracks(int[] available, Format[] formats, int[] selected) {
        this.formats = formats;
        this.representations = null;
        updateSelection(-1, available, selected);
    }

    @Override
    public boolean updateSelection(long bitrateEstimate, int[] available, int[] selected) {
        boolean changed = false;
        for (int type = 0; type < selected.length; ++type) {
            if (available[type] < 0) {
                continue;
            }
            int count = representations != null ? representations.length : formats[available[type]].descriptors.length;
            int best = -1;
            int lowest = -1;
            for (int i = 0; i < count; ++i) {
                if (representations != null && representations[i].adaptationSet != available[type]) {
                    continue;
                }
                if (lowest == -1 || bitrate(i, available[type]) < bitrate(lowest, available[type])) {
                    lowest = i;
                }
                if (bitrate(i, available[type]) <= bitrateEstimate && (best == -1 || bitrate(i, available[type]) > bitrate(best, available[type]))) {
                    best = i;
                }
            }
            int choice = best != -1 ? best : lowest;
            if (choice != selected[type]) {
                selected[type] = choice;
                changed = true;
            }
        }
        return changed;
    }

    private int bitrate(int index, int track) {
        return representations != null ? representations[index].bandwidth : formats[track].descriptors[index].bitrate;
    }
}
