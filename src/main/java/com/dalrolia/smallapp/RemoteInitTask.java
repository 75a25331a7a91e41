package com.dalrolia.smallapp;

/**
 * Posted first on the background handler thread, so it runs before any other background work and
 * sets that thread's priority.
 */
class RemoteInitTask implements Runnable {

    final SmallAppBase owner;

    RemoteInitTask(SmallAppBase owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }
}
