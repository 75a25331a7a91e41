package com.media.sdk.core.source.events;

/**
 * The start or end of a protected source's use.
 */
public class SourceEvent {
}
