/*
 * Hands a message's object to threads waiting on the shared lock: handleMessage stores msg.obj,
 * sets completed and calls notifyAll, all under that lock.
 */
package com.d.a.a.player.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BlockingHandler extends Handler {
    public Object result;
    public boolean completed;
    final Object lock;

    BlockingHandler(final Looper looper, final Object lock) {
        super(looper);
        this.lock = lock;
    }

    @Override
    public void handleMessage(final Message msg) {
        synchronized (this.lock) {
            this.result = msg.obj;
            this.completed = true;
            this.lock.notifyAll();
        }
    }
}
