package com.media.sample;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Maps session event codes to DashSource callbacks.
 */
class CallbackHandler extends Handler {
    /**
     * The wrapped source
     */
    private final WeakReference sourceRef;


    /**
     * Binds to the constructing thread's looper, so events are delivered on that thread.
     */
    public CallbackHandler(WeakReference sourceRef) {
        this.sourceRef = sourceRef;
    }


    @Override
    public void handleMessage(Message msg) {
        DashSource source = (DashSource) sourceRef.get();
        // A source that is gone takes no events.
        if (source == null) {
            return;
        }
        // Dispatch
        switch (msg.what) {
        case 1:
            // Manifest error with error code
            source.onError(msg.arg1);
            break;

        case 2:
            // Buffering started
            source.notifyInfo(3);
            break;

        case 3:
            // Buffering ended
            source.notifyInfo(4);
            break;

        case 0:
            // Manifest loaded
            source.onPrepared();
            break;

        case 6:
            // No tracks selected
            source.notifyInfo(7);
            break;

        case 4:
            // Tracks selected, extra tells whether subtitles are present
            source.notifyInfoWithExtra(5, msg.arg1);
            break;

        default:
            break;
        }
    }
}
