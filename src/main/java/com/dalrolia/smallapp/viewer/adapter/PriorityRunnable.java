/*
 * Posted first to the loader thread, so that thread lowers its own OS scheduling priority to
 * background.
 */
package com.dalrolia.smallapp.viewer.adapter;

class PriorityRunnable implements Runnable
{
    final ThumbnailCursorAdapter adapter;

    PriorityRunnable(ThumbnailCursorAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }
}
