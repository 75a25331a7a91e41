package com.d.a.a.player.media;

import android.os.Handler;
import android.os.Message;

/**
 * Sends a question to the player thread and waits for its answer. The message carries a reply
 * handler on the same thread in obj; the answer comes back in the reply's obj. Stopping or
 * resetting the player drops its pending messages, so signalReleased ends the waits of that time
 * with null; a player thread that has ended answers null at once.
 */
class MessageSender {
    private final Object lock = new Object();
    private int releases;

    synchronized Object sendAndWait(Message message) {
        Handler player = message.getTarget();
        synchronized (this.lock) {
            BlockingHandler reply = new BlockingHandler(player.getLooper(), this.lock);
            message.obj = reply;
            int waitReleases = this.releases;
            if (!player.sendMessage(message)) {
                return null;
            }
            while (!reply.completed && this.releases == waitReleases) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return reply.result;
        }
    }

    void signalReleased() {
        synchronized (this.lock) {
            this.releases++;
            this.lock.notifyAll();
        }
    }
}
