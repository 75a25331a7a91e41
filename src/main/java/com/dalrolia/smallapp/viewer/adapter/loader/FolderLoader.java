/*
 * Scans the DATA column of a shared media cursor on a loader thread and builds a sorted list of
 * the folders holding those files, with duplicates removed. Each folder has two spannable labels
 * and an icon. The list is returned together with the same cursor in a FolderCursor.
 */
package com.dalrolia.smallapp.viewer.adapter.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;

import com.dalrolia.util.TextSpanBuilder;
import com.dalrolia.util.Logger;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.media.FolderCursor;
import com.dalrolia.smallapp.viewer.task.UriList;
import com.dalrolia.view.spinner.adapter.FolderItem;

import java.util.Collections;
import java.util.TreeSet;

public class FolderLoader extends AsyncTaskLoader {
    /**
     * Iterated while holding its own monitor, and left on its first row afterwards.
     */
    private Cursor cursor = null;

    public FolderLoader(Context context, Cursor cursor) {
        super(context);
        this.cursor = cursor;
    }

    public FolderCursor buildFolders () {

        UriList arrayList = new UriList();

        Logger.debug("Folders List run");

        if (cursor != null) {
            // A TreeSet keeps one FolderItem per distinct value under FolderItem's natural
            // ordering, so FolderItem must be Comparable or add throws ClassCastException.
            TreeSet set = new TreeSet();

            synchronized (cursor) {
                if (cursor.moveToFirst()) {
                    int x = 0, y = 0;
                    Resources res = getContext().getResources();

                    // One square, spinner_icon_size pixels wide, at the origin; it is shared as
                    // the icon bounds of every item.
                    Rect bounds = new Rect(x, y,
                            x + res.getDimensionPixelSize(R.dimen.spinner_icon_size),
                            y + res.getDimensionPixelSize(R.dimen.spinner_icon_size));

                    do {
                        String val = null;

                        // Looked up on every row. A row is skipped when the cursor has no DATA
                        // column or the value is null.
                        int col = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (col != -1) {
                            val = cursor.getString(col);
                            String acq = null;

                            if (val != null) {
                                acq = val;

                                // Strip the file name to get the containing folder path
                                col = val.lastIndexOf("/");
                                // For example, /sdcard/DCIM/Camera/a.jpg gives the folder
                                // /sdcard/DCIM/Camera and the name Camera. A value with no slash,
                                // such as a.jpg, is kept whole as both folder and name.
                                if (col != -1) {
                                    val = val.substring(0, col);
                                    acq = val;
                                }

                                // The folder's own name is the last path segment
                                col = val.lastIndexOf("/");
                                if (col != -1)
                                    acq = val.substring(col + 1);

                                // Both labels carry the name and the icon; the first also passes
                                // the folder path, and the second passes null in its place.
                                set.add(
                                        new FolderItem(
                                                val,
                                                TextSpanBuilder.buildSpannable(acq,
                                                        val,
                                                        res.getColor(android.R.color.darker_gray),
                                                        res.getDrawable(R.drawable.ic_action_collection),
                                                        bounds),
                                                TextSpanBuilder.buildSpannable(acq,
                                                        null,
                                                        res.getColor(android.R.color.darker_gray),
                                                        res.getDrawable(R.drawable.ic_action_collection),
                                                        bounds)));

                            }
                        }
                    } while (cursor.moveToNext());
                }

                arrayList.addAll(set);
                Collections.sort(arrayList);
                // Rewinds so the cursor handed on in FolderCursor starts at its first row.
                cursor.moveToFirst();
            }
        }

        // With a null cursor, the result pairs null with an empty folder list.
        return new FolderCursor(cursor, arrayList);
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh scan on every start, with no cached result kept.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return buildFolders();
    }
}
