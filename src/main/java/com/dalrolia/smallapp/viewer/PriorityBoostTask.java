/*
 * Posted first on the caching thread, where setThreadPriority(12) changes that calling thread's
 * priority.
 */
package com.dalrolia.smallapp.viewer;

class PriorityBoostTask implements Runnable {

    final ViewerBaseService service;

    PriorityBoostTask(ViewerBaseService s) {
        this.service = s;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(12);
    }
}
