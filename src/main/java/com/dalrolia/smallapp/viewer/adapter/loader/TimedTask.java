package com.dalrolia.smallapp.viewer.adapter.loader;

/**
 * Runnable carrying the row id of the item it loads.
 */
public abstract class TimedTask implements Runnable {
    public long itemId;

    public TimedTask(long itemId) {
        this.itemId = itemId;
    }
}
