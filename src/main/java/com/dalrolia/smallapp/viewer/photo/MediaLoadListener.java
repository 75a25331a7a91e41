/*
 * Installs a freshly loaded folder cursor in the viewer. The image cursor goes to the grid's
 * thumbnail adapter, which is created on the first call (starting thumbnail caching from item 0)
 * or has the cursor swapped in later, with the old cursor unhooked and closed. The pager adapter
 * is either created with a window-sized page or has its cursor cleared. The new cursor gets a
 * notification URI and a new observer, the folder spinner is rebuilt when folder entries are
 * present, and a grid slide hands the remembered folder index to ScrollToPositionTask.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.FolderCursor;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.TextSpanBuilder;
import com.dalrolia.view.spinner.adapter.FolderItem;
import com.dalrolia.view.spinner.adapter.FolderListAdapter;
import com.sony.smallapp.SmallAppWindow;

class MediaLoadListener implements Loader.OnLoadCompleteListener {
    final PhotoViewer viewer;

    MediaLoadListener(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    @Override
    public void onLoadComplete(Loader loader, Object obj) {
        updateMediaCursor(loader, (FolderCursor) obj);
    }

    public void updateMediaCursor(Loader loader, FolderCursor cursor) {
        Cursor oldCursor = null;
        ThumbnailCursorAdapter thumbAdapter = (ThumbnailCursorAdapter) viewer.gridView.getAdapter();
        CursorPagerAdapter pagerAdapter = (CursorPagerAdapter) viewer.pager.getAdapter();
        if (thumbAdapter == null) {
            thumbAdapter = new ThumbnailCursorAdapter(viewer, cursor.cursor, R.layout.grid_thumb_layout, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, R.drawable.ic_photo, "image/*");
            viewer.gridView.setAdapter(thumbAdapter);
            viewer.startCaching(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", thumbAdapter.getCursor(), 0, true);
        } else {
            // The previous cursor returned by swapCursor is removed from the current observer and
            // closed, unless it is already closed.
            oldCursor = thumbAdapter.swapCursor(cursor.cursor);
            if ((oldCursor != null) && (!oldCursor.isClosed())) {
                if (viewer.contentObserver != null) {
                    oldCursor.unregisterContentObserver(viewer.contentObserver);
                }
                oldCursor.close();
            }
        }

        if (pagerAdapter == null) {
            SmallAppWindow window = viewer.getWindow();
            // A fallback page size of 400 by 200 applies when there is no window or it has no
            // attributes.
            int width = 400;
            int height = 200;
            SmallAppWindow.Attributes windowAttributes = null;
            if (window != null) {
                windowAttributes = window.getAttributes();
            }
            if (windowAttributes != null) {
                width = windowAttributes.width;
                height = windowAttributes.height;
            }
            pagerAdapter = new CursorPagerAdapter(viewer, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, R.layout.pager_layout, width, height, "image/*");
            pagerAdapter.setZoomLimits(5, 1);
            viewer.pager.setAdapter(pagerAdapter);
        } else {
            // The pager never gets the new cursor here: it is created with null or swapped to
            // null, and a previous pager cursor is unhooked and closed like the grid's.
            oldCursor = pagerAdapter.swapCursor(null);
            if ((oldCursor != null) && (!oldCursor.isClosed())) {
                if (viewer.contentObserver != null) {
                    oldCursor.unregisterContentObserver(viewer.contentObserver);
                }
                oldCursor.close();
            }
        }

        // The new observer is created only after the swaps above, because they used the previous
        // reference in viewer.contentObserver to unregister it; with a null image cursor that
        // reference stays unchanged.
        if (cursor.cursor != null) {
            cursor.cursor.setNotificationUri(viewer.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            viewer.contentObserver = new MediaChangeObserver(this, viewer.getHandler());
            cursor.cursor.registerContentObserver(viewer.contentObserver);
        }

        SharedPreferences sp = AppSettings.getPreferences(viewer.getApplicationContext());
        // -1 stands for no saved folder match.
        int scrollPosition = -1;
        FolderListAdapter adapter = (FolderListAdapter) viewer.folderSpinner.getAdapter();
        // The list is rebuilt only when folder entries are present: two fixed entries keyed allf
        // and fav come first, then the cursor's folders from index 2.
        if (cursor.folders != null) {
            adapter.clear();
            Resources res = viewer.getResources();
            Rect bounds = new Rect(0, 0, res.getDimensionPixelSize(R.dimen.spinner_icon_size), res.getDimensionPixelSize(R.dimen.spinner_icon_size));
            // Each fixed entry has two labels built from the same text, colour and icon, one with
            // the app name and one with null in its place.
            adapter.add(
                    new FolderItem("allf", TextSpanBuilder.buildSpannable(res.getString(R.string.folder_all), res.getString(R.string.app_name), res.getColor(android.R.color.darker_gray),
                            res.getDrawable(R.drawable.ic_photo), bounds), TextSpanBuilder.buildSpannable(res.getString(R.string.folder_all), null, res.getColor(android.R.color.darker_gray),
                            res.getDrawable(R.drawable.ic_photo), bounds)));
            adapter.add(new FolderItem("fav", TextSpanBuilder.buildSpannable(res.getString(R.string.favourite), res.getString(R.string.app_name), res.getColor(android.R.color.darker_gray),
                    res.getDrawable(R.drawable.ic_grade_white), bounds), TextSpanBuilder.buildSpannable(res.getString(R.string.favourite), null, res.getColor(android.R.color.darker_gray),
                    res.getDrawable(R.drawable.ic_grade_white), bounds)));
            adapter.addAll(cursor.folders);
            // Setting the viewer as selection listener here is what makes FolderLoadListener hand
            // later cursors straight to this listener instead of building a FolderLoader.
            viewer.folderSpinner.setOnItemSelectedListener(viewer);
            if (!viewer.isStreamExtraPresent()) {
                // scrollPosition stays -1 unless an entry key equals the saved "lastfi" value. The
                // first match wins.
                String friendlyName = sp.getString("lastfi", "nof");
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    String entryName = ((FolderItem) adapter.getItem(i)).key;
                    if (friendlyName.equals(entryName)) {
                        // Example: a saved allf matches index 0, which ScrollToPositionTask treats
                        // like no match because it selects only positions above 0; a saved fav
                        // gives 1 and selects favourites.
                        scrollPosition = i;
                        break;
                    }
                }
            }
        }
        // The int stored under ansp, 300 by default, is passed as the slide duration.
        int duration = sp.getInt("ansp", 300);
        ViewAnimUtils.slide(viewer.gridView, 2, true, duration, new ScrollToPositionTask(this, scrollPosition));
    }
}
