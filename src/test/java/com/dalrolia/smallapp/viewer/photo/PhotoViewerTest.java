/*
 * Drives PhotoViewer through SmallAppHost over three PNGs that setUp writes to external storage:
 * a.png and b.png, 4 by 4 px, in DCIM/Camera, and wide.png in Download, 4100 px wide and 4 px
 * high. setUp registers MediaStoreProvider under the "media" authority, writes the files, grants
 * READ_EXTERNAL_STORAGE, starts the viewer and waits until its grid lists all three, so every test
 * begins in the grid with positions 0 to 2 valid. Tests act through the window's buttons, grid
 * clicks and the viewer's listener methods, and hand the host's runUntil the condition they later
 * assert. Grid positions follow the viewer's sort order, so a test that needs a given photo looks
 * up its position by file name first.
 */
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dalrolia.smallapp.viewer.DialogActivity;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.adapter.PageTag;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.stub.media.MediaStoreProvider;
import com.dalrolia.util.UriUtils;
import com.dalrolia.view.spinner.adapter.FolderItem;
import com.ortiz.touch.TouchImageView;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The photo viewer as the host runs it over three photos of the MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    /**
     * The Robolectric application; granted permissions and the activities the viewer starts are
     * recorded on its shadow, where the tests read them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh host for each test, since JUnit builds a new instance of the class for every test
     * method.
     */
    private final SmallAppHost host = new SmallAppHost();
    private PhotoViewer viewer;

    @Before
    public void setUp() throws IOException, InterruptedException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        writePng(new File(folder, "a.png"), 4);
        writePng(new File(folder, "b.png"), 4);
        // wider than the 4096 px that the pager's touch view takes
        writePng(new File(Environment.getExternalStorageDirectory(), "Download/wide.png"), 4100);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SmallApplicationManager.startApplication(app, new Intent(app, PhotoViewer.class));
        host.pump();
        viewer = host.get(PhotoViewer.class);
        // getAdapter returns null until the viewer sets one, so the null check comes before the
        // count; a count of 3 means all three photos are listed.
        host.runUntil(() -> viewer.gridView.getAdapter() != null && viewer.gridView.getAdapter().getCount() == 3);
    }

    /**
     * Every image is 4 px high and only the width varies; the parent folders are made here so the
     * Download path needs no separate mkdirs, and the stream is closed even when compress throws.
     */
    private static void writePng(File file, int width) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Clicks the position with a freshly built item view rather than an on-screen child, waits
     * until the pager's adapter holds all three photos, then checks the viewer has switched to
     * PAGER_MODE.
     */
    private void openPhoto(int position) throws InterruptedException {
        ListAdapter grid = viewer.gridView.getAdapter();
        viewer.gridView.performItemClick(grid.getView(position, null, viewer.gridView), position, grid.getItemId(position));
        host.runUntil(() -> viewer.pager.getAdapter() != null && viewer.pager.getAdapter().getCount() == 3);
        assertEquals(ViewMode.PAGER_MODE, viewer.viewMode);
    }

    /**
     * Position 0 is whichever photo sorts first under the viewer's current order, not a fixed
     * file.
     */
    private void openFirstPhoto() throws InterruptedException {
        openPhoto(0);
    }

    /** The grid position of the photo with this name. */
    private int position(String name) {
        // Each position's item is a Cursor on that row; its DATA column holds the file path,
        // matched by suffix, so "a.png" would also match any longer name ending in it.
        for (int i = 0; i < viewer.gridView.getCount(); i++) {
            Cursor row = (Cursor) viewer.gridView.getItemAtPosition(i);
            if (row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)).endsWith(name)) {
                return i;
            }
        }
        // -1 when no row's path ends with the name, for example while the grid is still empty.
        return -1;
    }

    /** Lets the grid's animations and its column snap end. */
    private static void settle() {
        // Advances the main looper's clock by 2 s and runs every task that falls due in that time,
        // so delayed layout work has finished before the column count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The pager's page that shows the current photo. */
    private View currentPage() {
        Uri shown = viewer.getItems()[0].buildUri();
        // ViewPager keeps neighbouring pages as children too, so the page is chosen by the Uri in
        // its image view's PageTag, not by child index.
        for (int i = 0; i < viewer.pager.getChildCount(); i++) {
            View page = viewer.pager.getChildAt(i);
            if (shown.equals(((PageTag) page.findViewById(R.id.page_image_view).getTag()).uri)) {
                return page;
            }
        }
        // null while the current photo's page has not been added yet, which is why callers test
        // for null first.
        return null;
    }

    /**
     * The favourite row is built from the shown photo's Uri and the same two numbers, and the
     * table is polled until findOne returns a match.
     */
    @Test
    public void aTappedPhotoOpensInThePagerAndCanBecomeAFavourite() throws InterruptedException {
        openFirstPhoto();

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_fav).performClick();
        FavoriteRow favourite = new FavoriteRow(viewer.getItems()[0].buildUri(), 1, 0);
        host.runUntil(() -> FavoriteTable.getInstance(app).findOne(favourite) != null);
        assertNotNull(FavoriteTable.getInstance(app).findOne(favourite));
    }

    /**
     * The file path is resolved before the click, while the photo's MediaStore row still exists.
     */
    @Test
    public void aPhotoIsDeletedOnceTheUserConfirms() throws InterruptedException {
        openFirstPhoto();
        File shown = new File(UriUtils.getPath(app, viewer.getItems()[0].buildUri()));

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_delete).performClick();
        // Tapping delete minimizes the viewer's window and starts DialogActivity to ask for
        // confirmation.
        assertTrue(viewer.isMinimized());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started activities, so the test builds DialogActivity from the
        // recorded intent to get its dialog on screen.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> !shown.exists());

        assertFalse(shown.exists());
        // Once the deletion is confirmed, the window is back from minimized to NORMAL.
        assertEquals(SmallAppWindow.WindowState.NORMAL, viewer.getWindow().getWindowState());
    }

    /**
     * The column count read once the grid has laid out more than one column must survive a folder
     * filter, a sort by name and a refresh, each checked after settle() has let delayed layout
     * run.
     */
    @Test
    public void theColumnCountStaysWhenTheGridIsFilteredSortedAndRefreshed() throws InterruptedException, IOException {
        host.runUntil(() -> viewer.gridView.getNumColumns() > 1);
        int columns = viewer.gridView.getNumColumns();
        assertTrue(columns > 1);
        // a sibling folder whose name starts with the chosen one's stays out of its grid
        writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera2/c.png"), 4);

        // Selects the entry whose key ends in "/Camera"; a key ending in "/Camera2" does not
        // match. The loop does not stop at a match, so the last matching entry would win.
        for (int i = 0; i < viewer.folderSpinner.getCount(); i++) {
            if (((FolderItem) viewer.folderSpinner.getItemAtPosition(i)).key.endsWith("/Camera")) {
                viewer.folderSpinner.setSelection(i);
            }
        }
        // Two rows, a.png and b.png; c.png in DCIM/Camera2 is left out.
        host.runUntil(() -> viewer.gridView.getCount() == 2);
        assertEquals(2, viewer.gridView.getCount());
        settle();
        assertEquals(columns, viewer.gridView.getNumColumns());

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_sort_view).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // The button shows the sort popup, and its sort_name item is passed straight to the
        // viewer's menu listener.
        viewer.onMenuItemClick(sort.getMenu().findItem(R.id.sort_name));
        // Waits for both the new order string and a.png at the top, since a comes before b in an
        // ascending name sort.
        host.runUntil(() -> position("a.png") == 0 && "_display_name ASC".equals(viewer.getSortOrder()));
        assertEquals(0, position("a.png"));
        settle();
        assertEquals(columns, viewer.gridView.getNumColumns());

        // Keeps the current cursor so that the wait below can spot a reloaded one by identity.
        Cursor shown = ((ThumbnailCursorAdapter) viewer.gridView.getAdapter()).getCursor();
        viewer.onRefresh();
        host.runUntil(() -> ((ThumbnailCursorAdapter) viewer.gridView.getAdapter()).getCursor() != shown);
        settle();
        assertEquals(columns, viewer.gridView.getNumColumns());
        // A refresh leaves the viewer in the grid.
        assertEquals(ViewMode.GRID_MODE, viewer.viewMode);
    }

    @Test
    public void aDoubleTapZoomsThePageInAndLoadsThePhotoFullSize() throws InterruptedException {
        openPhoto(position("a.png"));
        host.runUntil(() -> currentPage() != null && currentPage().findViewById(R.id.page_image_view).isShown());
        TouchImageView page = currentPage().findViewById(R.id.page_image_view);

        // Two taps at (10, 10), 100 ms apart, each lifted 20 ms after it went down, make a double
        // tap for the page's gesture handling; a.png is opened by name because its grid position
        // depends on the sort order.
        long time = SystemClock.uptimeMillis();
        for (long at : new long[] { time, time + 100 }) {
            page.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // After zooming, the page loads the photo at full size, and its tag's fullyLoaded flag
        // shows when that has happened.
        host.runUntil(() -> ((PageTag) page.getTag()).fullyLoaded);

        // A zoom above the minimum shows that the double tap zoomed in.
        assertTrue(page.getCurrentZoom() > page.getMinZoom());
        assertTrue(((PageTag) page.getTag()).fullyLoaded);
    }

    /**
     * wide.png is 4100 px wide, over the 4096 px the touch view takes, so its page must show the
     * subsampling view and hide the touch view.
     */
    @Test
    public void aPhotoTooLargeForTheTouchViewShowsInTheSubsamplingView() throws InterruptedException {
        openPhoto(position("wide.png"));
        host.runUntil(() -> currentPage() != null && currentPage().findViewById(R.id.page_image_view_sub).isShown());

        assertTrue(currentPage().findViewById(R.id.page_image_view_sub).isShown());
        assertFalse(currentPage().findViewById(R.id.page_image_view).isShown());
    }

    /**
     * A long click on position 0 starts a selection and a plain click on position 1 adds to it,
     * both sent through the viewer's listeners; pump then lets the mode change land.
     */
    @Test
    public void aSelectionOfPhotosIsSharedAndItsInfoShown() throws InterruptedException {
        ListAdapter grid = viewer.gridView.getAdapter();
        for (int i : new int[] { 0, 1 }) {
            View item = grid.getView(i, null, viewer.gridView);
            if (i == 0) {
                viewer.onItemLongClick(viewer.gridView, item, i, grid.getItemId(i));
            } else {
                viewer.gridView.performItemClick(item, i, grid.getItemId(i));
            }
        }
        host.pump();
        assertEquals(ViewMode.GRID_SELECT_MODE, viewer.viewMode);

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_share).performClick();
        // The started activity carries the actual send intent in EXTRA_INTENT, as a chooser does,
        // and that intent must hold both selected photos as streams.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        SmallAppHost.windowView(viewer).findViewById(R.id.btn_info).performClick();
        ListView info = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The info dialog's first row is the total_count string formatted with 2, the number of
        // photos selected.
        assertEquals(app.getString(R.string.total_count, 2), info.getAdapter().getItem(0).toString());
    }
}
