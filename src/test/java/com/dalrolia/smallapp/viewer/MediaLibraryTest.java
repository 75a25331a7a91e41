/*
 * Tests the viewers' media-list code against a MediaStoreProvider registered under the media
 * authority, over four small files that setUp writes to external storage. QueryLoader runs the
 * queries that the sort, folder and delete checks read back. FavoriteTable, SearchHistoryTable and
 * FileCacheTable are obtained through getInstance, and their rows are checked through loaders and
 * findOne. The delete test joins them: DeleteTask must remove the file, its MediaStore row, its
 * favourite and its cached copy together.
 */
package com.dalrolia.smallapp.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.loader.FolderLoader;
import com.dalrolia.smallapp.viewer.adapter.loader.QueryLoader;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.adapter.media.FolderCursor;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.smallapp.viewer.favourite.SearchHistoryTable;
import com.dalrolia.smallapp.viewer.favourite.loader.FavoritesLoader;
import com.dalrolia.smallapp.viewer.task.DeleteTask;
import com.dalrolia.stub.media.MediaStoreProvider;
import com.dalrolia.view.ResizableGridView;
import com.dalrolia.view.spinner.adapter.FolderItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The media lists of the viewers: MediaStore queries, folders, sorts, favourites, search history,
 * the file cache and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * Index 0 is _id and index 1 is _data, the file path; the delete test reads both by position.
     */
    private static final String[] PROJECTION = { "_id", "_data", "date_modified", "_display_name" };

    private final Context context = RuntimeEnvironment.getApplication();
    private File camera;
    private File other;

    @Before
    public void setUp() throws IOException {
        // Registered before any query, so the loaders below see the files written next.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Environment.getExternalStorageDirectory();
        camera = new File(root, "DCIM/Camera");
        other = new File(root, "Pictures/Other");
        // Times in seconds, chosen so the date order is d, b, a, c and the name order is a, b, c,
        // d. d.jpg lies in a sub-folder of the camera folder.
        write(new File(camera, "b.jpg"), 3000);
        write(new File(camera, "c.jpg"), 1000);
        write(new File(other, "a.png"), 2000);
        write(new File(camera, "sub/d.jpg"), 4000);
    }

    private static void write(File file, long modifiedSeconds) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // setLastModified takes milliseconds, so 3000 s becomes 3,000,000 ms.
        file.setLastModified(modifiedSeconds * 1000);
    }

    private Cursor query(String selection, String[] args, String sortOrder) {
        return new QueryLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                selection, args, sortOrder).runQuery();
    }

    /**
     * Reads forward from the cursor's current position to its end, so an already-read cursor must
     * be rewound first.
     */
    private static String names(Cursor cursor) {
        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(new File(cursor.getString(cursor.getColumnIndex("_data"))).getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void aFolderIsListedGroupedAndSortedBothWays() {
        // Newest first across both folders: d (4000), b (3000), a (2000), c (1000).
        assertEquals("d.jpg b.jpg a.png c.jpg", names(query(null, new String[0], "date_modified DESC")));
        assertEquals("a.png b.jpg c.jpg d.jpg", names(query(null, new String[0], "_display_name ASC")));
        // A null projection, selection and sort order still return all four rows.
        assertEquals(4, new QueryLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
                .runQuery().getCount());

        // The date-sorted rows fall into three folders, one per parent directory, and the camera
        // folder's path is the first key.
        FolderCursor folders = new FolderLoader(context, query(null, new String[0], "date_modified DESC")).buildFolders();
        assertEquals(3, folders.folders.size());
        assertEquals(camera.getPath(), ((FolderItem) folders.folders.get(0)).key);

        // The photo viewer's folder filter: the files right in the folder, not in its sub-folders.
        String selection = "_data LIKE ? AND length(_data) - length(replace(_data, '/', '')) = "
                + camera.getPath().split("/").length;
        // A direct child has as many slashes as the folder path has parts when split on '/'.
        // /x/DCIM/Camera splits into 4 parts (the first empty), and /x/DCIM/Camera/b.jpg has 4
        // slashes. sub/d.jpg has 5, so it is left out.
        assertEquals("b.jpg c.jpg", names(query(selection, new String[] { camera.getPath() + "/%" }, "date_modified DESC")));
    }

    @Test
    public void favouritesAreAddedListedReorderedAndRemoved() {
        FavoriteTable favourites = FavoriteTable.getInstance(context);
        FavoriteRow first = new FavoriteRow(Uri.fromFile(new File(camera, "b.jpg")), 1, 0);
        FavoriteRow second = new FavoriteRow(Uri.fromFile(new File(other, "a.png")), 1, 1);
        favourites.insert(first);
        favourites.insert(second);
        // A favourite for a file that does not exist is stored but not listed: the listing shows
        // only b.jpg and a.png.
        favourites.insert(new FavoriteRow(Uri.fromFile(new File(other, "gone.jpg")), 1, 2));
        Cursor listed = new FavoritesLoader(context, 1, "image/*").loadFavorites();
        // The loaded cursor must find _data by either lookup.
        assertEquals(listed.getColumnIndex("_data"), listed.getColumnIndexOrThrow("_data"));
        assertEquals("b.jpg a.png", names(listed));

        // Raising b.jpg's last value from 0 to 5 moves it after a.png, whose value is 1.
        favourites.update(new FavoriteRow(Uri.fromFile(new File(camera, "b.jpg")), 1, 5));
        assertEquals("a.png b.jpg", names(new FavoritesLoader(context, 1, "image/*").loadFavorites()));

        // Removing the a.png row leaves only b.jpg listed.
        favourites.delete(second);
        assertEquals("b.jpg", names(new FavoritesLoader(context, 1, "image/*").loadFavorites()));
    }

    @Test
    public void aFavouriteDraggedOntoAnotherTakesItsPlaceAndIsDropped() {
        FavoriteTable favourites = FavoriteTable.getInstance(context);
        favourites.insert(new FavoriteRow(Uri.fromFile(new File(camera, "b.jpg")), 1, 0));
        favourites.insert(new FavoriteRow(Uri.fromFile(new File(other, "a.png")), 1, 1));
        ThumbnailCursorAdapter adapter = new ThumbnailCursorAdapter(context,
                new FavoritesLoader(context, 1, "image/*").loadFavorites(), R.layout.grid_thumb_layout,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, R.drawable.ic_launcher, "image/*");
        ResizableGridView grid = new ResizableGridView(context);
        // Two columns in a 400 by 400 layout put both favourites in one row, so child 1 is a.png's
        // cell.
        grid.setNumColumns(2);
        grid.setAdapter(adapter);
        final int[] drops = { 0 };
        grid.setOnDropListener(() -> drops[0]++);
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 400);

        grid.scrollToPosition(0);
        View target = grid.getChildAt(1);
        // A move and then an up over the second cell count as one drop onto a.png. The favourites
        // swap, and the listener runs once.
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, target.getLeft() + 5, target.getTop() + 5, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, target.getLeft() + 5, target.getTop() + 5, 0));

        Cursor cursor = adapter.getCursor();
        // Rewound to before the first row, since names reads forward from the current position.
        cursor.moveToPosition(-1);
        assertEquals("a.png b.jpg", names(cursor));
        assertEquals(1, drops[0]);
    }

    @Test
    public void searchesAreRecordedOnceAndFoundByPrefixNewestFirst() throws InterruptedException {
        SearchHistoryTable history = SearchHistoryTable.getInstance(context);
        history.recordSearch("Cats ");
        // The 5 ms pauses keep the three recordings apart in time, which the newest-first order
        // depends on.
        Thread.sleep(5);
        history.recordSearch("cars");
        Thread.sleep(5);
        history.recordSearch("cats");

        Cursor found = history.searchHistory("ca");
        // 'Cats ' with its trailing space and 'cats' make one entry, so the prefix ca finds two
        // rows, with cats first as the latest recorded. Column 1 holds the search text.
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("cats", found.getString(1));
        found.close();
    }

    @Test
    public void aCachedCopyReplacesTheLastAndGoesWithItsRow() {
        FileCacheTable cache = FileCacheTable.getInstance(context);
        Uri uri = Uri.parse("http://127.0.0.1/a.jpg");
        File old = cache.cacheStream(context, uri, new ByteArrayInputStream(new byte[] { 1 }), "a.jpg");
        // Caching a second stream for the same URI deletes the first file and points the row at
        // the new copy.
        File copy = cache.cacheStream(context, uri, new ByteArrayInputStream(new byte[] { 2 }), "a.jpg");

        assertFalse(old.exists());
        // A row holding only the URI and a null file is enough for findOne and delete to match.
        assertEquals(copy, ((FileCacheRow) cache.findOne(new FileCacheRow(uri, null))).getFile());
        cache.delete(new FileCacheRow(uri, null));
        // Deleting the row deletes its cached file as well.
        assertFalse(copy.exists());
        assertNull(cache.findOne(new FileCacheRow(uri, null)));
        // a second delete finds no row and does nothing
        cache.delete(new FileCacheRow(uri, null));
    }

    @Test
    public void deletingAnItemRemovesTheFileItsFavouriteAndItsCachedCopy() {
        // Sorted by name, the first row is a.png in Pictures/Other; column 0 holds its _id and
        // column 1 its path.
        Cursor all = query(null, new String[0], "_display_name ASC");
        all.moveToFirst();
        long id = all.getLong(0);
        File file = new File(all.getString(1));
        ContentUriRef item = new ContentUriRef(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id, 0);
        FavoriteTable.getInstance(context).insert(new FavoriteRow(item.buildUri(), 1, 0));
        File copy = FileCacheTable.getInstance(context).cacheStream(context, item.buildUri(),
                new ByteArrayInputStream(new byte[] { 1 }), "a.png");

        // An anonymous subclass reaches deleteItems and runs it on this thread for the one item.
        new DeleteTask(context) {
            int run(ContentUriRef ref) {
                return deleteItems(ref);
            }
        }.run(item);

        assertFalse(file.exists());
        // Three MediaStore rows remain and b.jpg in the camera folder still exists, so only the
        // chosen item was removed.
        assertEquals(3, query(null, new String[0], null).getCount());
        assertNull(FavoriteTable.getInstance(context).findOne(new FavoriteRow(item.buildUri(), 1, 0)));
        assertFalse(copy.exists());
        assertNull(FileCacheTable.getInstance(context).findOne(new FileCacheRow(item.buildUri(), null)));
        assertTrue(new File(camera, "b.jpg").exists());
    }
}
