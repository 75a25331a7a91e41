package com.dalrolia.smallapp.viewer.adapter.loader;

/**
 * Runnable carrying a timestamp fixed when the task is created.
 */
public abstract class TimedTask implements Runnable {
    public long timestamp;

    public TimedTask(long timestamp) {
        this.timestamp = timestamp;
    }
}
