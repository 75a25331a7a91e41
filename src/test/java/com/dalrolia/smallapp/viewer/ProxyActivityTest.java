/*
 * Feeds view, share and shortcut intents to ProxyActivity and reads which viewer service it starts
 * and with what extras. started() runs the activity through setup, then takes the next service the
 * application recorded, returning null when none was started. A second service started by the same
 * intent is read directly from the shadow afterwards.
 */
package com.dalrolia.smallapp.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalrolia.smallapp.viewer.netvid.NetVideoViewer;
import com.dalrolia.smallapp.viewer.photo.PhotoViewer;
import com.dalrolia.smallapp.viewer.video.VideoViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * What other apps hand to the viewers: views, shares and shortcuts, sorted into the right viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started(Intent intent) {
        Robolectric.buildActivity(ProxyActivity.class, intent).setup();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void aViewedFileOrWebVideoOpensInItsViewer() {
        Intent photo = started(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/DCIM/a.jpg")));
        // A jpg file goes to PhotoViewer, its URI passed as a one-item EXTRA_STREAM list.
        assertEquals(PhotoViewer.class.getName(), photo.getComponent().getClassName());
        ArrayList<Uri> streams = photo.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("file:///sdcard/DCIM/a.jpg", streams.get(0).toString());

        Intent video = started(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/DCIM/b.mp4")));
        // An mp4 file goes to VideoViewer instead.
        assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());

        String watch = "https://www.youtube.com/watch?v=abcdefghijk";
        // Shared plain text holding a watch link goes to NetVideoViewer, with the text passed on
        // unchanged.
        Intent web = started(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, watch));
        assertEquals(NetVideoViewer.class.getName(), web.getComponent().getClassName());
        assertEquals(watch, web.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSharedMixOfPhotosAndVideosOpensBothViewers() {
        ArrayList<Uri> shared = new ArrayList<>();
        shared.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        shared.add(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "2"));
        // Two image URIs and one video URI, the video between them.
        shared.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"));

        Intent photos = started(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        // The second started service, read after the first, is the video viewer.
        Intent videos = shadowOf(app).getNextStartedService();
        assertEquals(PhotoViewer.class.getName(), photos.getComponent().getClassName());
        // Both image URIs reach the photo viewer in one intent, so its list has size 2.
        assertEquals(2, photos.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(VideoViewer.class.getName(), videos.getComponent().getClassName());
    }

    @Test
    public void aShortcutOpensItsViewerAndAnythingElseIsRefused() {
        Intent shortcut = started(new Intent("com.dalrolia.smallapp.viewer.SHORTCUT")
                .putExtra("com.dalrolia.smallapp.viewer.SHORTCUT_EXTRA", VideoViewer.class.toString()));
        assertEquals(VideoViewer.class.getName(), shortcut.getComponent().getClassName());

        // A text file has no viewer: no service starts and a toast shows no_suitable_player.
        assertNull(started(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/notes.txt"))));
        assertEquals(app.getString(R.string.no_suitable_player), ShadowToast.getTextOfLatestToast());
    }
}
