package com.dalrolia.smallapp.viewer.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.dalrolia.smallapp.viewer.DialogActivity;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.stub.media.MediaStoreProvider;
import com.dalrolia.util.UriUtils;
import com.sony.smallapp.SmallAppHost;
import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplicationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The photo viewer as the host runs it over two photos of the MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SmallAppHost host = new SmallAppHost();
    private PhotoViewer viewer;

    @Before
    public void setUp() throws IOException, InterruptedException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        for (File file : new File[] { new File(folder, "a.png"), new File(folder, "b.png") }) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SmallApplicationManager.startApplication(app, new Intent(app, PhotoViewer.class));
        settle();
        viewer = host.get(PhotoViewer.class);
    }

    /** Lets the viewer's loaders, background threads and animations run. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            host.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void openFirstPhoto() throws InterruptedException {
        ListAdapter grid = viewer.gridView.getAdapter();
        assertEquals(2, grid.getCount());
        viewer.gridView.performItemClick(grid.getView(0, null, viewer.gridView), 0, grid.getItemId(0));
        settle();
        assertEquals(ViewMode.PAGER_MODE, viewer.viewMode);
    }

    @Test
    public void aTappedPhotoOpensInThePagerAndCanBecomeAFavourite() throws InterruptedException {
        openFirstPhoto();

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_fav).performClick();
        settle();
        assertNotNull(FavoriteTable.getInstance(app).findOne(
                new FavoriteRow(viewer.getItems()[0].buildUri(), 1, 0)));
    }

    @Test
    public void aPhotoIsDeletedOnceTheUserConfirms() throws InterruptedException {
        openFirstPhoto();
        File shown = new File(UriUtils.getPath(app, viewer.getItems()[0].buildUri()));

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_delete).performClick();
        assertTrue(viewer.isMinimized());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(shown.exists());
        assertEquals(SmallAppWindow.WindowState.NORMAL, viewer.getWindow().getWindowState());
    }
}
