package com.media.sdk.core.source.events;

import com.media.sdk.core.MediaEvent;

/**
 * Receives the events of a protected source.
 */
public interface SourceListener {
    void onSourceStart(SourceEvent event);

    void onSourceEnd(SourceEvent event);

    void onMediaEvent(MediaEvent event);
}
