package com.media.sdk.core;

/**
 * One subtitle line of a subtitle track: its text and how long it shows.
 */
public class SubtitleTrack {
    private final int index;
    private final String text;
    private final int durationMs;

    public SubtitleTrack(int index, String text, int durationMs) {
        this.index = index;
        this.text = text;
        this.durationMs = durationMs;
    }

    /**
     * The index of the track the line belongs to.
     */
    public int getIndex() {
        return this.index;
    }

    public String getText() {
        return this.text;
    }

    public int getDurationMs() {
        return this.durationMs;
    }
}
