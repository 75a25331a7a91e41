package com.media.sdk.core;

/**
 * A change of the player's state reported to the application.
 */
public class PlayerStatus {
    public int type;
}
