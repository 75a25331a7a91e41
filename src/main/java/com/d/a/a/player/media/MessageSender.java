package com.d.a.a.player.media;

import android.os.HandlerThread;
import android.os.Message;

/**
 * Sends a question to the player thread and waits for its answer. The message carries the reply
 * handler in obj; the answer comes back in the reply's obj. A released player thread answers
 * nothing, so signalReleased ends every wait with null.
 */
class MessageSender {
    private final Object lock = new Object();
    private final BlockingHandler replyHandler;
    private boolean released;

    MessageSender() {
        HandlerThread replyThread = new HandlerThread("PlayerReply");
        replyThread.start();
        this.replyHandler = new BlockingHandler(replyThread.getLooper(), this.lock);
    }

    synchronized Object sendAndWait(Message message) {
        synchronized (this.lock) {
            this.replyHandler.completed = false;
            this.replyHandler.result = null;
            message.obj = this.replyHandler;
            message.sendToTarget();
            while (!this.replyHandler.completed && !this.released) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return this.replyHandler.completed ? this.replyHandler.result : null;
        }
    }

    void signalReleased() {
        synchronized (this.lock) {
            this.released = true;
            this.lock.notifyAll();
        }
    }
}
