package com.media.sdk.core;

/**
 * The variant of a stream that a source plays now. Sources without variants have none.
 */
public class DataSource {
}
