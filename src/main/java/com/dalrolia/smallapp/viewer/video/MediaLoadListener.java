/*
 * Receives the loaded folder cursor and wires it into the viewer. The grid adapter is created on
 * the first load or has its cursor swapped. The pager adapter is created or emptied, and a content
 * observer is registered on the new cursor. The folder spinner is then rebuilt with two fixed
 * entries ahead of the loaded folders, and the last-used folder is looked up in preferences.
 * Finally the grid slides in, and RestorePlaybackTask runs at the slide's end with that spinner
 * position.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.FolderCursor;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.TextSpanBuilder;
import com.dalrolia.view.spinner.adapter.FolderItem;
import com.dalrolia.view.spinner.adapter.FolderListAdapter;
import com.sony.smallapp.SmallAppWindow;

class MediaLoadListener implements Loader.OnLoadCompleteListener {

    final VideoViewer viewer;

    @Override
    public void onLoadComplete(Loader loader, Object data) {
        populateAdapters(loader,
                (FolderCursor) data);
    }

    MediaLoadListener(VideoViewer viewer) {
        this.viewer = viewer;
    }

    public void populateAdapters(Loader loader, FolderCursor data) {
        ThumbnailCursorAdapter ha = (ThumbnailCursorAdapter) viewer.gridView.getAdapter();
        CursorPagerAdapter pa = (CursorPagerAdapter) viewer.pager.getAdapter();
        // On the first load the adapter is built with the grid item layout, and caching starts at
        // position 0, scrolling down. Later loads only swap the cursor.
        if (ha == null) {
            ha = new ThumbnailCursorAdapter(viewer, data.cursor,
                    R.layout.grid_thumb_layout,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, R.drawable.ic_video,
                    "video/*");
            viewer.gridView.setAdapter(ha);
            viewer.startCaching(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "image/*",
                    ha.getCursor(), 0, true);
        } else {
            // The previous cursor is handed back here. Unless it is already closed, it is detached
            // from the viewer's current observer and closed. This must happen before
            // contentObserver is replaced below, or the old observer could not be unregistered.
            Cursor old = ha.swapCursor(data.cursor);
            if (old != null && !old.isClosed()) {
                if (viewer.contentObserver != null) {
                    old.unregisterContentObserver(viewer.contentObserver);
                }
                old.close();
            }
        }
        // The pager adapter starts with no cursor. Its size comes from the small app window
        // attributes, falling back to 400 by 200 when the window or its attributes are null.
        if (pa == null) {
            SmallAppWindow smallAppWindow = viewer.getWindow();
            int width = 400;
            int height = 200;
            if (smallAppWindow != null) {
                SmallAppWindow.Attributes attrs = smallAppWindow
                        .getAttributes();
                if (attrs != null) {
                    width = attrs.width;
                    height = attrs.height;
                }
            }
            pa = new CursorPagerAdapter(viewer, null,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    R.layout.pager_layout, width, height, "video/*");
            pa.setZoomLimits(1, 1);
            viewer.pager.setAdapter(pa);
        } else {
            // On reload the pager gets null rather than the new cursor. Its old cursor is detached
            // and closed the same way as the grid's.
            Cursor old = pa.swapCursor(null);
            if (old != null && !old.isClosed()) {
                if (viewer.contentObserver != null) {
                    old.unregisterContentObserver(viewer.contentObserver);
                }
                old.close();
            }
        }
        // A null cursor gets no observer, and contentObserver keeps whatever it held before.
        if (data.cursor != null) {
            data.cursor.setNotificationUri(viewer.getContentResolver(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // Each load makes a fresh observer that delivers on the viewer's handler. Its only
            // link back is this listener.
            viewer.contentObserver = new VideoContentObserver(this,
                    viewer.getHandler());
            data.cursor.registerContentObserver(viewer.contentObserver);
        }
        // Stays -1 when there are no folders, when a stream extra is present, or when the stored
        // key matches no entry. RestorePlaybackTask reselects a folder only for positions above 0.
        int position = -1;
        Context ctx = viewer.getApplicationContext();
        SharedPreferences prefs = AppSettings.getPreferences(ctx);
        if (data.folders != null) {
            FolderListAdapter adapter = (FolderListAdapter) viewer.folderSpinner.getAdapter();
            // Cleared on every load so the fixed entries and folders are not added twice.
            adapter.clear();
            Resources res = viewer.getResources();
            int ss = res.getDimensionPixelSize(R.dimen.spinner_icon_size);
            Rect b = new Rect(0, 0, ss, ss);
            // Fixed keys "allf" and "fav" take indices 0 and 1. Each entry has one text built with
            // the app name and one without, both with the same spinner_icon_size square icon
            // bounds.
            adapter.add(new FolderItem("allf",
                    TextSpanBuilder.buildSpannable(
                            res.getString(R.string.folder_all),
                            res.getString(R.string.app_name),
                            res.getColor(android.R.color.darker_gray),
                            res.getDrawable(R.drawable.ic_video), b),
                    TextSpanBuilder.buildSpannable(
                            res.getString(R.string.folder_all), null,
                            res.getColor(android.R.color.darker_gray),
                            res.getDrawable(R.drawable.ic_video), b)));
            adapter.add(new FolderItem("fav",
                    TextSpanBuilder.buildSpannable(
                            res.getString(R.string.favourite),
                            res.getString(R.string.app_name),
                            res.getColor(android.R.color.darker_gray),
                            res.getDrawable(R.drawable.ic_grade_white), b),
                    TextSpanBuilder
                            .buildSpannable(res.getString(R.string.favourite),
                                    null,
                                    res.getColor(android.R.color.darker_gray),
                                    res.getDrawable(R.drawable.ic_grade_white),
                                    b)));
            adapter.addAll(data.folders);

            viewer.folderSpinner.setOnItemSelectedListener(viewer);

            if (!viewer.isStreamExtraPresent()) {
                // The stored "lastfv" key defaults to "nof", and the first matching key wins. For
                // example, with folders A and B after the two fixed entries, a stored key for B
                // gives position 3.
                String storedFolderName = prefs.getString("lastfv", "nof");
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (storedFolderName.equals(((FolderItem) adapter.getItem(i)).key)) {
                        position = i;
                        break;
                    }
                }
            }
        }
        // The slide length comes from the "ansp" preference, 300 ms by default.
        int duration = prefs.getInt("ansp", 300);
        ViewAnimUtils.slide(viewer.gridView, 2, true, duration,
                new RestorePlaybackTask(this, position));
    }
}
