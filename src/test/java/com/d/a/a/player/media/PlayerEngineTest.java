/*
 * Plays media through PlayerEngine from a local file, from a local HTTP server and from a DASH
 * manifest, with pass-through decoders registered through Robolectric's codec shadows. The engine
 * posts its callbacks to a main-looper Handler that records each one as {what, arg1, arg2} in
 * events. The helpers until and await poll that list, and idle advances the main looper's clock,
 * so delivery and playback timing move on only while the test idles. Each test keeps one order:
 * setDataSource, prepare, wait for callbacks, then start, pause, seek or stop, and finally
 * release, which calls reset and waits for playerThread to become null.
 */
package com.d.a.a.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playback of clip.mp4 (1 s, 64x64 H.264 at 10 fps with a key frame every 5 frames, 8 kHz mono
 * AAC; see MediaSourceTest) through PlayerEngine, with decoders registered as a device has them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every callback posted so far, oldest first. await scans from the start, so a test clears the
     * list when an earlier event of the same kind must not count.
     */
    private final List<int[]> events = new ArrayList<>();
    /**
     * Bound to the main looper, so messages arrive only while the test idles that looper. Copying
     * what, arg1 and arg2 into an array keeps them after the looper recycles the Message.
     */
    private final Handler callbacks = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            events.add(new int[]{message.what, message.arg1, message.arg2});
        }
    };

    @Before
    public void setUp() {
        // Registered before each test, so the engine finds both decoders when it prepares.
        addDecoders();
    }

    /**
     * The H.264 and AAC decoders of a device, which pass the samples through.
     */
    public static void addDecoders() {
        // One decoder per track type of the clip: H.264 video and AAC audio.
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            if (mime.startsWith("video")) {
                capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            // The name ties this codec-list entry to the shadow codec registered next, so a
            // decoder found through the list is created with that config.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + mime).setCapabilities(capabilities.build()).build());
            // Input and output buffers of 16384 bytes each; the codec copies every input buffer
            // unchanged to its output.
            ShadowMediaCodec.addDecoder("decoder." + mime, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        }
    }

    @Test
    public void playsLocalMp4() throws Exception {
        File file = resource("clip.mp4");
        PlayerEngine engine = new PlayerEngine(callbacks, RuntimeEnvironment.getApplication(), 0);
        // Offset 0 and the file's full length select the whole file.
        engine.setDataSource(file.getPath(), 0, file.length());
        play(engine);
    }

    @Test
    public void playsMp4OverHttp() throws Exception {
        try (LocalMediaServer server = new LocalMediaServer("", (path, start) -> false)) {
            PlayerEngine engine = new PlayerEngine(callbacks, RuntimeEnvironment.getApplication(), 0);
            // Unlike the file case, no length is known here, so -1 takes the place of
            // file.length().
            engine.setDataSource(server.url("clip.mp4"), 0, -1);
            play(engine);
        }
    }

    @Test
    public void playsDashToTheEndAfterASeek() throws Exception {
        try (LocalMediaServer server = new LocalMediaServer("dash", (path, start) -> false)) {
            PlayerEngine engine = new PlayerEngine(callbacks, RuntimeEnvironment.getApplication(), 0);
            engine.setDataSource(server.url("dash.mpd"), 0, -1);
            engine.prepare();
            // Callback 1 must come before 9, whose arg1 and arg2 carry the width and height: 32 by
            // 24 for this manifest.
            await(1);
            int[] size = await(9);
            assertEquals(32, size[1]);
            assertEquals(24, size[2]);
            assertEquals(2000, engine.getDuration());
            engine.start();
            // Playback runs at least 200 ms before the seek, so the seek happens mid-play.
            until(() -> engine.getCurrentPosition() >= 200);
            engine.seekTo(1000);
            // Callback 6 follows the seek; after it the position must be at or past the 1000 ms
            // target. Callback 8 is awaited before release.
            await(6);
            assertTrue(engine.getCurrentPosition() >= 1000);
            await(8);
            release(engine);
        }
    }

    @Test
    public void brokenFileReportsAnError() throws Exception {
        File file = folder.newFile("broken.mp4");
        // Only the first 300 bytes of the clip are kept, so the file starts as MP4 data and then
        // stops short.
        Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(resource("clip.mp4").toPath()), 300));
        PlayerEngine engine = new PlayerEngine(callbacks, RuntimeEnvironment.getApplication(), 0);
        engine.setDataSource(file.getPath(), 0, file.length());
        engine.prepare();
        // await stops at an error event (what 3), so this returns the error itself, with -1010 in
        // arg1.
        assertEquals(-1010, await(3)[1]);
        // Stopped and given the file again, with a seek asked for before the source is made.
        engine.stop();
        // Waiting for mediaSource to become null makes the second setDataSource start from a fully
        // stopped engine. Clearing events drops the first error, so the next await sees only the
        // new one.
        until(() -> engine.mediaSource == null);
        events.clear();
        engine.setDataSource(file.getPath(), 0, file.length());
        engine.prepare();
        // The seekTo comes before the engine has built its source, and the same error must still
        // be reported.
        engine.seekTo(0);
        assertEquals(-1010, await(3)[1]);
        release(engine);
    }

    /**
     * Prepared with the video size, then played with a pause, a seek and a volume change to
     * the end.
     */
    private void play(PlayerEngine engine) throws Exception {
        engine.prepare();
        await(1);
        // Callback 9 carries the width in arg1, which is 64 for the clip.
        assertEquals(64, await(9)[1]);
        assertTrue(engine.getDuration() >= 1000);
        engine.start();
        until(() -> engine.getCurrentPosition() >= 300);
        engine.pause();
        // The real sleep and the 100 ms idle let the player thread settle after pause. The
        // position read next must then stay fixed over another 300 ms of clock.
        Thread.sleep(50);
        idle(100);
        int paused = engine.getCurrentPosition();
        idle(300);
        assertEquals(paused, engine.getCurrentPosition());
        engine.resume();
        engine.setVolume(0.5f, 0.5f);
        until(() -> engine.getCurrentPosition() > paused);
        // The seek to 800 ms comes after the resume and the volume change. Callback 6 and the
        // position check confirm it.
        engine.seekTo(800);
        await(6);
        assertTrue(engine.getCurrentPosition() >= 800);
        await(8);
        release(engine);
    }

    private void release(PlayerEngine engine) throws InterruptedException {
        engine.reset();
        // Waiting until playerThread is null keeps one test's thread from running into the next
        // test.
        until(() -> engine.playerThread == null);
    }

    private static File resource(String name) throws Exception {
        // Resources are read as files from /media on the classpath, which needs them to be on disk
        // for the File URI.
        return new File(PlayerEngineTest.class.getResource("/media/" + name).toURI());
    }

    private void idle(int millis) throws InterruptedException {
        // The 5 ms real sleep gives the engine's own threads time to post. idleFor only advances
        // the main looper's clock and runs what falls due.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the players' threads and the clock run until done holds, for at most 8 s of the clock.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        // Each of the 400 rounds moves the clock 20 ms and also sleeps about 25 ms of real time;
        // the assert fails the test if done still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); ++i) {
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The first callback what, as {what, arg1, arg2}; an error callback fails.
     */
    private int[] await(int what) throws InterruptedException {
        // A one-element array lets the lambda hand back the match, since a captured local must be
        // effectively final.
        int[][] found = new int[1][];
        until(() -> {
            for (int[] event : events) {
                // Scans from the oldest event and takes the first that is either the wanted kind
                // or an error. If an error comes first, the assert below fails and shows kind 3.
                if (event[0] == what || event[0] == 3) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        assertEquals(what, found[0][0]);
        return found[0];
    }
}
