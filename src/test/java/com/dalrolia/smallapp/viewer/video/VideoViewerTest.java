/*
 * Works VideoViewer as a user would, through SmallAppHost, over three empty mp4 files that
 * MediaStoreProvider lists and ShadowMediaPlayer treats as 3000 ms each. setUp only prepares
 * storage and preferences; each test calls start() with its own intent and the number of videos
 * the grid must list, which lets tests hand videos in through ACTION_SEND_MULTIPLE. Helpers report
 * which file is playing and which page is current, so asserts compare file names rather than
 * positions. Transport controls are driven through the media session's binder callback, reached by
 * reflection, and the confirmation the viewer starts is built from the recorded intent and
 * accepted with its positive button.
 */
package com.dalrolia.smallapp.viewer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ListAdapter;

import com.dalrolia.smallapp.viewer.DialogActivity;
import com.dalrolia.smallapp.viewer.PlaybackService;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.stub.media.MediaStoreProvider;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.UriUtils;
import com.dalrolia.view.spinner.adapter.FolderItem;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallApplicationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The video viewer's jobs as a user does them, over three videos of the MediaStore stand-in (two
 * in DCIM/Movies, one in Download) that Robolectric's media player plays for 3 s each.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SmallAppHost host = new SmallAppHost();
    /**
     * External storage root; every path the tests create is relative to it.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private VideoViewer viewer;

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Empty a.mp4 and b.mp4 in DCIM/Movies and c.mp4 in Download, created along with their
        // folders.
        for (String name : new String[] { "DCIM/Movies/a.mp4", "DCIM/Movies/b.mp4", "Download/c.mp4" }) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        // Every source reports 3000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // video_first is turned off before any viewer starts; apply() updates the in-memory
        // preferences at once, so even the first start reads false.
        AppSettings.getPreferences(app).edit().putBoolean("video_first", false).apply();
    }

    /**
     * Starts the viewer from the given intent, takes it from the host, and waits until the grid
     * shows exactly listed rows.
     */
    private void start(Intent intent, int listed) throws InterruptedException {
        SmallApplicationManager.startApplication(app, intent);
        host.pump();
        viewer = host.get(VideoViewer.class);
        host.runUntil(() -> gridCount() == listed);
        assertEquals(listed, gridCount());
    }

    /**
     * Returns -1 while no adapter is set, so a wait for a real count cannot pass before the grid
     * exists.
     */
    private int gridCount() {
        ListAdapter grid = viewer.gridView.getAdapter();
        return grid == null ? -1 : grid.getCount();
    }

    /**
     * File name of the video being played, resolved from the player's data source, or null when
     * there is no player or it is not playing.
     */
    private String playing() {
        return viewer.mediaPlayer == null || !viewer.mediaPlayer.isPlaying() ? null
                : new File(UriUtils.getPath(app, viewer.mediaPlayer.getDataSource())).getName();
    }

    /** Taps the grid's first video, then the play button. */
    private void playFirst() throws InterruptedException {
        ListAdapter grid = viewer.gridView.getAdapter();
        viewer.gridView.performItemClick(grid.getView(0, null, viewer.gridView), 0, grid.getItemId(0));
        // Once its count matches the grid's, the pager holds the same videos.
        host.runUntil(() -> viewer.pager.getAdapter() != null && viewer.pager.getAdapter().getCount() == grid.getCount());
        SmallAppHost.windowView(viewer).findViewById(R.id.btn_play).performClick();
        host.runUntil(() -> playing() != null);
    }

    /**
     * File name of the pager's current page, resolved through its ContentUriRef, for comparing
     * with playing().
     */
    private String pageName() {
        ContentUriRef ref = (ContentUriRef) ((CursorPagerAdapter) viewer.pager.getAdapter()).getItem(viewer.pager.getCurrentItem());
        return new File(UriUtils.getPath(app, ref.buildUri())).getName();
    }

    /**
     * The session's end of the system's binder, which a controller's transport controls reach (the
     * host's controller does not hand them on).
     */
    private ISessionCallback session() throws ReflectiveOperationException {
        // Reads PlaybackService's private mediaSession from the viewer, then the framework
        // MediaSession's mCbStub field, which is the ISessionCallback that receives controller
        // calls.
        Field field = PlaybackService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        Object session = ((MediaSessionCompat) field.get(viewer)).getMediaSession();
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return (ISessionCallback) stub.get(session);
    }

    @Test
    public void theGridListsTheChosenFolder() throws InterruptedException, IOException {
        start(new Intent(app, VideoViewer.class), 3);
        // a sibling folder whose name starts with the chosen one's stays out of its grid
        new File(root, "Downloads").mkdirs();
        new FileOutputStream(new File(root, "Downloads/d.mp4")).close();

        // Picks the entry whose key ends in "/Download"; "/Downloads" does not match.
        for (int i = 0; i < viewer.folderSpinner.getCount(); i++) {
            if (((FolderItem) viewer.folderSpinner.getItemAtPosition(i)).key.endsWith("/Download")) {
                viewer.folderSpinner.setSelection(i);
            }
        }
        // Only c.mp4 remains; d.mp4 in Downloads is left out.
        host.runUntil(() -> gridCount() == 1);
        assertEquals(1, gridCount());
    }

    /**
     * Next moves the pager to page 1 and plays that page's video, Previous returns to page 0 and
     * the first video, and Pause leaves the player prepared but stopped.
     */
    @Test
    public void aTappedVideoPlaysAndTheSessionSkipsBothWays() throws Exception {
        start(new Intent(app, VideoViewer.class), 3);
        playFirst();
        String first = playing();

        session().onNext("controller", 0, 0);
        host.runUntil(() -> playing() != null && !playing().equals(first));
        assertEquals(pageName(), playing());
        assertEquals(1, viewer.pager.getCurrentItem());

        session().onPrevious("controller", 0, 0);
        host.runUntil(() -> first.equals(playing()));
        assertEquals(0, viewer.pager.getCurrentItem());

        session().onPause("controller", 0, 0);
        host.runUntil(() -> viewer.mediaPlayer.isReady());
        assertTrue(viewer.mediaPlayer.isReady());
    }

    @Test
    public void repeatAllPlaysTheNextVideoAtCompletion() throws InterruptedException {
        start(new Intent(app, VideoViewer.class), 3);
        View repeat = SmallAppHost.windowView(viewer).findViewById(R.id.btn_auto_replay);
        // One click moves repeatMode to 2; in that mode, when the first video completes after 3000
        // ms, page 1 starts playing.
        repeat.performClick();
        assertEquals(2, viewer.repeatMode);
        playFirst();

        host.runUntil(() -> viewer.pager.getCurrentItem() == 1 && playing() != null);
        assertEquals(pageName(), playing());
    }

    @Test
    public void aDeletedVideoLeavesTheGrid() throws InterruptedException {
        start(new Intent(app, VideoViewer.class), 3);
        playFirst();
        // The path is read while the video is still in MediaStore and playing.
        File shown = new File(UriUtils.getPath(app, viewer.mediaPlayer.getDataSource()));

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_delete).performClick();
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the file's removal and the grid's reload down to two rows.
        host.runUntil(() -> !shown.exists() && gridCount() == 2);

        assertFalse(shown.exists());
        assertEquals(2, gridCount());
        // the player still holds the deleted video, whose path no longer resolves
        assertEquals(app.getString(R.string.app_name), viewer.loadMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void aVideoLeftPlayingResumesAtItsPositionOnTheNextStart() throws InterruptedException {
        start(new Intent(app, VideoViewer.class), 3);
        playFirst();
        String first = playing();
        // Seeks to 1500 ms, then finish() closes the viewer while the video plays; the pumps let
        // each step's posted work run.
        viewer.onProgressChanged(viewer.seekBar, 1500, true);
        host.pump();
        viewer.finish();
        host.pump();

        // The second start shows a confirmation through DialogActivity; accepting it plays the
        // first video again from at least 1500 ms.
        start(new Intent(app, VideoViewer.class), 3);
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> first.equals(playing()));

        assertEquals(first, playing());
        assertTrue(viewer.mediaPlayer.getCurrentPosition() >= 1500);
    }

    @Test
    public void videosHandedInTheStreamExtraAreTheOnesListed() throws InterruptedException {
        // Two file Uris from different folders, passed as EXTRA_STREAM; the grid lists just these
        // two of the three videos.
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(new File(root, "DCIM/Movies/a.mp4")));
        streams.add(Uri.fromFile(new File(root, "Download/c.mp4")));
        Intent intent = new Intent(app, VideoViewer.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

        start(intent, 2);
    }

    @Test
    public void aVideoHandedAsAContentUriIsListedThoughTheLastHandedItemIsGone() throws InterruptedException {
        // a.mp4's content Uri, found by its _data path, is followed by an image Uri with id 999
        // that no row has, and only a.mp4 is listed.
        Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                "_data = ?", new String[] { new File(root, "DCIM/Movies/a.mp4").getPath() }, null);
        row.moveToFirst();
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0)));
        streams.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999));
        row.close();
        Intent intent = new Intent(app, VideoViewer.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

        start(intent, 1);
    }

    @Test
    public void aDuckableFocusLossKeepsTheVideoPlayingAndAFullLossPausesIt() throws InterruptedException {
        start(new Intent(app, VideoViewer.class), 3);
        playFirst();
        // The listener the viewer passed with its latest audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        // A duckable loss keeps the video playing, while a transient loss pauses it back to the
        // prepared state.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(viewer.mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.runUntil(() -> viewer.mediaPlayer.isReady());
        assertTrue(viewer.mediaPlayer.isReady());
    }
}
