package com.d.a.a.a.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Handler;

import com.d.a.a.player.media.LocalMediaServer;
import com.d.a.a.player.media.StreamEvents;
import com.d.a.a.player.media.SampleHolder;
import com.media.sdk.core.DataSource;
import com.media.sdk.core.TrackType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DashManager over media/dash, made by "ffmpeg -f lavfi -i testsrc=size=64x48:rate=10:duration=2
 * -f lavfi -i sine=sample_rate=8000:duration=2 -map 0:v -map 0:v -map 1:a -pix_fmt yuv420p
 * -c:v libx264 -profile:v baseline -g 5 -keyint_min 5 -sc_threshold 0 -b:v:0 8k -s:v:0 32x24
 * -b:v:1 30k -c:a aac -b:a 8k -ac 1 -metadata title=Clip -f dash -single_file 1 -global_sidx 1
 * -seg_duration 0.5 -use_template 0 -use_timeline 0 -adaptation_sets "id=0,streams=v id=1,streams=a"
 * dash.mpd": video representations "0" (32x24, 8 kbit/s) and "1" (64x48, 30 kbit/s), audio "2",
 * each one file whose sidx indexes 0.5 s segments.
 */
@RunWith(RobolectricTestRunner.class)
public class DashManagerTest {
    private final StreamEvents events = new StreamEvents();
    private final AtomicLong bandwidth = new AtomicLong(-1);
    private LocalMediaServer server;
    private DashManager manager;

    private DashManager start(int budget, boolean meter, String missingFile) throws Exception {
        server = new LocalMediaServer("dash", (path, start) -> path.endsWith(missingFile) && start > 0);
        Handler handler = events.handler();
        manager = new DashManager(handler, meter ? bandwidth::get : null, null, budget);
        manager.sendMpdRequest(server.url("dash.mpd"), null);
        assertEquals(0, events.await(0).arg1);
        return manager;
    }

    @After
    public void stop() {
        if (manager != null) {
            manager.release();
        }
        events.quit();
        server.close();
    }

    /** The next sample or end marker of the track. */
    private SampleHolder poll(TrackType type) throws InterruptedException {
        return StreamEvents.next(() -> manager.pollSample(type));
    }

    private List<SampleHolder> pollToEnd(TrackType type) throws InterruptedException {
        return StreamEvents.toEnd(() -> manager.pollSample(type));
    }

    private static void assertTimes(List<SampleHolder> samples, long firstUs, long stepUs) {
        for (int i = 0; i < samples.size(); ++i) {
            assertEquals(firstUs + i * stepUs, samples.get(i).timeUs);
        }
    }

    @Test
    public void playsMpdThroughSidxSegments() throws Exception {
        start(0, false, "none");
        assertEquals("application/dash+xml", manager.getMetadata().getString("mime"));
        assertEquals(2000000, manager.getDuration());
        assertEquals(1000, manager.getMinBufferTime());
        assertEquals("Clip", manager.createDataSource().title);
        List<SampleHolder> video = pollToEnd(TrackType.VIDEO);
        assertEquals(20, video.size());
        assertTimes(video, 0, 100000);
        assertTrue(video.get(0).keyFrame && video.get(5).keyFrame);
        assertEquals(1, video.get(0).data[3]);
        // Without a bandwidth estimate the lowest representation plays.
        assertEquals(32, manager.getFormat(TrackType.VIDEO).getInteger(MediaFormat.KEY_WIDTH));
        List<SampleHolder> audio = pollToEnd(TrackType.AUDIO);
        assertEquals(17, audio.size());
        assertEquals(8000, manager.getFormat(TrackType.AUDIO).getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    @Test
    public void selectorSwitchesRepresentationWhenBandwidthChanges() throws Exception {
        // A small buffer budget keeps the loaders a segment or two ahead of playback.
        start(2000, true, "none");
        List<SampleHolder> video = new ArrayList<>();
        video.add(poll(TrackType.VIDEO));
        assertEquals(32, manager.getFormat(TrackType.VIDEO).getInteger(MediaFormat.KEY_WIDTH));
        assertFalse(manager.selectTracks());
        bandwidth.set(50000);
        assertTrue(manager.selectTracks());
        assertEquals("1", ((DataSource) events.await(5).obj).representationId);
        video.addAll(pollToEnd(TrackType.VIDEO));
        assertTimes(video, 0, 100000);
        assertEquals(64, manager.getFormat(TrackType.VIDEO).getInteger(MediaFormat.KEY_WIDTH));
    }

    @Test
    public void seekStartsAtTheSegmentOfTheTime() throws Exception {
        start(0, false, "none");
        pollToEnd(TrackType.VIDEO);
        pollToEnd(TrackType.AUDIO);
        manager.seekTo(1200000);
        List<SampleHolder> video = pollToEnd(TrackType.VIDEO);
        assertEquals(10, video.size());
        assertTimes(video, 1000000, 100000);
        assertTrue(video.get(0).keyFrame);
        long audioUs = poll(TrackType.AUDIO).timeUs;
        assertTrue(audioUs + " us", audioUs <= 1000000 && audioUs > 500000);
    }

    @Test
    public void missingSegmentReportsError() throws Exception {
        start(0, false, "dash-stream2.mp4");
        assertEquals(-1004, events.await(1).arg1);
        SampleHolder sample;
        while ((sample = poll(TrackType.AUDIO)).status == 0) {
        }
        assertEquals(SampleHolder.ERROR, sample);
    }
}
