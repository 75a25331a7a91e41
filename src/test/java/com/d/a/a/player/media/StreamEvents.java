package com.d.a.a.player.media;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A streaming session's side as a player sees it: the events that it sends, and its samples read
 * while it buffers. Its workers' delayed messages are due as the clock moves on, so the waits move
 * the clock as well.
 */
public class StreamEvents {
    private final BlockingQueue<Message> events = new LinkedBlockingQueue<>();
    private final HandlerThread thread = new HandlerThread("events");

    /** The handler that the session sends its events to. */
    public Handler handler() {
        thread.start();
        return new Handler(thread.getLooper(), msg -> events.add(Message.obtain(msg)));
    }

    public void quit() {
        thread.quitSafely();
    }

    /** The next event of the kind. */
    public Message await(int what) throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            Message msg = events.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null && msg.what == what) {
                return msg;
            }
            SystemClock.sleep(20);
        }
        throw new AssertionError("event " + what);
    }

    /** The next sample or end marker, waiting while the source answers FORMAT_READ. */
    public static SampleHolder next(Supplier<SampleHolder> source) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        SampleHolder sample;
        while ((sample = source.get()) == SampleHolder.FORMAT_READ && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            SystemClock.sleep(10);
        }
        return sample;
    }

    /** The samples up to the end marker, which must be NOTHING_READ. */
    public static List<SampleHolder> toEnd(Supplier<SampleHolder> source) throws InterruptedException {
        List<SampleHolder> samples = new ArrayList<>();
        SampleHolder sample;
        while ((sample = next(source)).status == 0) {
            samples.add(sample);
        }
        assertEquals(SampleHolder.NOTHING_READ, sample);
        return samples;
    }
}
