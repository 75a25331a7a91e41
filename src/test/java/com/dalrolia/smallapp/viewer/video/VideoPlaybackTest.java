/*
 * Exercises the video player tasks on a VideoViewer started through SmallAppHost over one empty
 * clip.mp4 that MediaStoreProvider lists. ShadowMediaPlayer gives every source a 3000 ms duration
 * and no preparation delay, so positions and completion are driven by advancing the main looper.
 * run() executes a task directly and then advances the looper by the given time, after which the
 * viewer's mediaPlayer field is inspected; the viewer sets it to null when playback ends or fails.
 * One test plays a DASH manifest from LocalMediaServer through PlayerWrapper, and one checks
 * SearchLoader's page lookup.
 */
package com.dalrolia.smallapp.viewer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.d.a.a.player.media.LocalMediaServer;
import com.d.a.a.player.media.PlayerEngineTest;
import com.dalrolia.player.VideoPlayer;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.video.loader.SearchLoader;
import com.dalrolia.smallapp.viewer.video.media.PlayerWrapper;
import com.dalrolia.stub.media.MediaStoreProvider;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallApplicationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The video viewer's player layer, run in the viewer as the host starts it, over a video file
 * that the MediaStore stand-in lists and Robolectric's media player plays for 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SmallAppHost host = new SmallAppHost();
    private VideoViewer viewer;
    /**
     * Content Uri of the clip's MediaStore row, built from the _id the provider assigned.
     */
    private Uri video;

    @Before
    public void setUp() throws IOException, InterruptedException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // An empty file is enough, because ShadowMediaPlayer takes the duration from the info
        // provider below rather than from the file.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Movies/clip.mp4");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        SmallApplicationManager.startApplication(app, new Intent(app, VideoViewer.class));
        host.pump();
        viewer = host.get(VideoViewer.class);
        // Setup waits until the pager lists the single video.
        host.runUntil(() -> viewer.pager.getAdapter() != null && viewer.pager.getAdapter().getCount() == 1);
        Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, null);
        // There is only one video row, so the first row is clip.mp4.
        cursor.moveToFirst();
        video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        cursor.close();
    }

    /**
     * Runs the task on the test thread, then advances the main looper by millis so that callbacks
     * it posted get to run.
     */
    private void run(Runnable task, long millis) {
        task.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aVideoIsPreparedAtItsStartPositionAndWaitsWhenNotAutoPlayed() {
        // Starting at 1500 ms without auto play, the player seeks there and stays prepared but not
        // playing.
        run(new PreparePlayerTask(viewer, video, 1500, false), 100);

        VideoPlayer player = viewer.mediaPlayer;
        assertEquals(video, player.getDataSource());
        assertEquals(1500, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        assertTrue(player.isReady());
    }

    @Test
    public void aVideoPlaysPausesSeeksAndIsReleasedAtItsEnd() {
        run(new PreparePlayerTask(viewer, video, 0, true), 100);
        VideoPlayer player = viewer.mediaPlayer;
        assertTrue(player.isPlaying());

        run(new PauseTask(viewer), 100);
        assertTrue(player.isReady());
        // A user drag on the seek bar to 2500 ms, then the play media key to resume from there.
        viewer.onProgressChanged(viewer.seekBar, 2500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, player.getCurrentPosition());
        viewer.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());

        // Resuming at 2500 ms in a 3000 ms clip, completion comes 500 ms later, well within the
        // 1500 ms advanced, and the viewer then releases the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(viewer.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aPlayerErrorReachesTheViewer() {
        run(new PreparePlayerTask(viewer, video, 0, true), 100);
        // Error what 1 with extra -1004; the viewer's toast shows the pair as "1:-1004" and the
        // player is released.
        shadowOf(viewer.mediaPlayer).invokeErrorListener(1, -1004);

        assertEquals(app.getString(R.string.error_loading_video, "1:-1004"), ShadowToast.getTextOfLatestToast());
        assertNull(viewer.mediaPlayer);
    }

    @Test
    public void aDashStreamPlaysThroughTheMediaEngine() throws Exception {
        PlayerEngineTest.addDecoders();
        // The server is closed when the block ends; the stream it serves reports 2000 ms, plays to
        // its end, and the player is then released.
        try (LocalMediaServer server = new LocalMediaServer("dash", (path, start) -> false)) {
            run(new PreparePlayerTask(viewer, Uri.parse(server.url("dash.mpd")), 0, true), 100);
            VideoPlayer player = viewer.mediaPlayer;
            // A dash.mpd source gets a PlayerWrapper, unlike the file-based tests, whose player is
            // a platform MediaPlayer that shadowOf accepts.
            assertTrue(player instanceof PlayerWrapper);
            host.runUntil(player::isPlaying);
            assertEquals(2000, player.getDuration());
            host.runUntil(() -> viewer.mediaPlayer == null);
            assertNull(viewer.mediaPlayer);
        }
    }

    @Test
    public void theResumedVideoIsFoundInThePagerAndAnUnknownOneGivesTheFirstPage() {
        CursorPagerAdapter pages = (CursorPagerAdapter) viewer.pager.getAdapter();

        // The only video is at page 0, and a Uri the pager does not hold also gives page 0.
        assertEquals(0, (int) new SearchLoader(app, pages, video).loadInBackground());
        assertEquals(0, (int) new SearchLoader(app, pages, Uri.parse("file:///nowhere.mp4")).loadInBackground());
    }
}
