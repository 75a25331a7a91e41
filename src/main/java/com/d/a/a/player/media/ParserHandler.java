/*
 * Runs parser work on the given looper: message 11 makes the parser read samples, and message 12
 * seeks it to the Long time in obj. The parser is held weakly, so queued messages don't keep it
 * reachable.
 */
package com.d.a.a.player.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class ParserHandler extends Handler {
    private WeakReference parserRef;

    public ParserHandler(WeakReference parser, Looper looper) {
        super(looper);
        this.parserRef = parser;
    }

    @Override
    public void handleMessage(Message message) {
        PlatformMediaParser parser = (PlatformMediaParser) this.parserRef.get();
        // A parser that is gone has nothing left to read or seek.
        if (parser == null) {
            return;
        }
        if (message.what == 11) {
            parser.readSamples();
        } else if (message.what == 12) {
            parser.doSeek((long) message.obj);
        }
    }
}
