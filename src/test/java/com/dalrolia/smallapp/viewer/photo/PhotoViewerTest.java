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
        host.pump();
        viewer = host.get(PhotoViewer.class);
        host.runUntil(() -> viewer.gridView.getAdapter() != null && viewer.gridView.getAdapter().getCount() == 2);
    }

    private void openFirstPhoto() throws InterruptedException {
        ListAdapter grid = viewer.gridView.getAdapter();
        viewer.gridView.performItemClick(grid.getView(0, null, viewer.gridView), 0, grid.getItemId(0));
        host.runUntil(() -> viewer.pager.getAdapter() != null && viewer.pager.getAdapter().getCount() == 2);
        assertEquals(ViewMode.PAGER_MODE, viewer.viewMode);
    }

    @Test
    public void aTappedPhotoOpensInThePagerAndCanBecomeAFavourite() throws InterruptedException {
        openFirstPhoto();

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_fav).performClick();
        FavoriteRow favourite = new FavoriteRow(viewer.getItems()[0].buildUri(), 1, 0);
        host.runUntil(() -> FavoriteTable.getInstance(app).findOne(favourite) != null);
        assertNotNull(FavoriteTable.getInstance(app).findOne(favourite));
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
        host.runUntil(() -> !shown.exists());

        assertFalse(shown.exists());
        assertEquals(SmallAppWindow.WindowState.NORMAL, viewer.getWindow().getWindowState());
    }
}
