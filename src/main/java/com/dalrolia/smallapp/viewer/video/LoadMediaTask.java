/*
 * Rebuilds the viewer's media cursor loader. Any previous cursorLoader is torn down first, then
 * one loader is chosen: FavoritesLoader in favourites-only mode, MediaInfoLoader when the
 * launching intent's EXTRA_STREAM list contains file, http(s) or path-resolvable content URIs, or
 * else QueryLoader over the external video store, using the viewer's selection plus an _id IN
 * (...) clause built from the video content URIs. The sort button stays disabled and dimmed unless
 * QueryLoader is chosen, since only that loader receives viewer.getSortOrder(). The new loader is
 * then registered with viewer.loaderCallbacks under id 1 and started.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.dalrolia.smallapp.viewer.adapter.loader.MediaInfoLoader;
import com.dalrolia.smallapp.viewer.adapter.loader.QueryLoader;
import com.dalrolia.smallapp.viewer.favourite.loader.FavoritesLoader;
import com.dalrolia.util.UriUtils;
import com.sony.smallapp.SdkInfo;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LoadMediaTask implements Runnable {
    final VideoViewer viewer;
    LoadMediaTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        // Stays null unless a usable file-style URI is seen; whether it is null later decides
        // which loader is built.
        ArrayList<Uri> fileUris = null;

        // Disabled up front; only the QueryLoader branch enables it again.
        viewer.sortButton.setEnabled(false);
        viewer.sortButton.setAlpha(0.3f);

        StringBuilder tempSelection = new StringBuilder();

        ArrayList<String> tempSelectionArgs = new ArrayList<>();

        // The old loader is unregistered before it is stopped, so its results no longer reach
        // loaderCallbacks after the swap.
        if (null != viewer.cursorLoader) {
            viewer.cursorLoader.unregisterListener(viewer.loaderCallbacks);
            viewer.cursorLoader.stopLoading();
            viewer.cursorLoader.abandon();
            viewer.cursorLoader.reset();

            viewer.cursorLoader = null;
        }

        if (viewer.favouritesOnly) {
            // Favourites mode ignores both the viewer's selection and any shared URIs.
            viewer.cursorLoader = new FavoritesLoader(viewer, 2, "video/*");
        } else {
            // The projection is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size and throws on remove.
            List<String> tempProjections = new ArrayList<>(Arrays.asList(VideoViewer.MEDIA_PROJECTION));

            // Below Jelly Bean the width and height columns are dropped from the projection;
            // remove does nothing for a name that is not present.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                tempProjections.remove("width");
                tempProjections.remove("height");
            }

            String[] projections = new String[tempProjections.size()];

            tempProjections.toArray(projections);

            if (null != viewer.selection) {
                tempSelection.append(viewer.selection);
            }

            if (null != viewer.selectionArgs) {
                tempSelectionArgs.addAll(Arrays.asList(viewer.selectionArgs));
            }

            ArrayList<Parcelable> uris = null;

            // Shared URIs are read only when SdkInfo reports an API level above 1.
            if (SdkInfo.VERSION.API_LEVEL > 1) {
                Intent intent = viewer.getIntent();

                if (null != intent) {
                    // getParcelableArrayListExtra returns null when the extra is absent, and then
                    // no id clause is added at all.
                    uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
            }

            if (null != uris) {
                int size = uris.size();

                // The clause is joined to an existing selection with AND; for example, a selection
                // of "a=?" becomes "a=? AND _id IN (".
                tempSelection.append(((null != viewer.selection) ?
                        " AND " : "") + MediaStore.Video.Media._ID + " IN (");

                for (int i = 0; i < size; i++) {
                    Uri tempUri = (Uri) uris.get(i);

                    String scheme = tempUri.getScheme();

                    if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                        // Only content URIs under the external video collection are matched by id;
                        // other content URIs are resolved to file paths below.
                        if (tempUri.toString().contains(MediaStore.Video.Media
                                .EXTERNAL_CONTENT_URI.toString())) {
                            // A comma goes before every placeholder except the first, so
                            // skipped URIs leave no dangling comma.
                            if (tempSelection.charAt(tempSelection.length() - 1) != '(') {
                                tempSelection.append(",");
                            }

                            // Each placeholder is filled by the id parsed from the URI's last path
                            // segment.
                            tempSelection.append("?");

                            List<String> items = tempUri.getPathSegments();

                            int itemSize = items.size();

                            if (itemSize > 0) {
                                // The last path segment is parsed as a long and turned back into
                                // text, so "007" becomes "7"; a non-numeric segment throws, and
                                // nothing here catches it.
                                tempSelectionArgs.add(String.valueOf(Long.parseLong(items.get
                                        (itemSize - 1))));
                            }
                        } else {
                            // A content URI outside the video collection is kept as a file URI
                            // only if it resolves to a path of an existing file.
                            String filePath = UriUtils.getPath(viewer, tempUri);

                            if (null != filePath) {
                                // Any failure while checking the file is printed, and that URI is
                                // skipped.
                                try {
                                    File tempFile = new File(filePath);

                                    if (tempFile.exists()) {
                                        if (null == fileUris) {
                                            fileUris = new ArrayList<>();
                                        }

                                        fileUris.add(Uri.fromFile(tempFile));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (ContentResolver.SCHEME_FILE.equals(scheme) || "http".equals(scheme)
                            || "https".equals(scheme)) {
                        // fileUris becomes non-null as soon as such a URI is seen, even if nothing
                        // gets added.
                        if (null == fileUris) {
                            fileUris = new ArrayList<>();
                        }

                        try {
                            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                                // Converting through java.net.URI lets File accept the file: URI;
                                // a malformed URI throws, is caught below, and the entry is
                                // skipped.
                                File tempFile = new File(new URI(tempUri.toString()));

                                if (tempFile.exists()) {
                                    fileUris.add(tempUri);
                                }
                            } else {
                                // http and https URIs are kept with no existence check.
                                fileUris.add(tempUri);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Closes the IN list; when no video content URI matched, the clause stays as "_id
                // IN ()".
                tempSelection.append(")");
            }

            // A non-null fileUris, even an empty one, switches to MediaInfoLoader and drops the id
            // selection built above.
            if (null != fileUris) {
                viewer.cursorLoader = new MediaInfoLoader(viewer, fileUris, "video/*");
            } else {
                // The arguments are the viewer's own selectionArgs first, then one id per
                // placeholder, in the same order as the ? marks in tempSelection.
                String[] selectionArgs = new String[tempSelectionArgs.size()];

                tempSelectionArgs.toArray(selectionArgs);

                // Queries the external video store with the possibly reduced projection and the
                // viewer's current sort order.
                viewer.cursorLoader = new QueryLoader(viewer,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projections,
                        tempSelection.toString(), selectionArgs, viewer.getSortOrder());

                // Sorting is offered only for this query-backed loader.
                viewer.sortButton.setEnabled(true);
                viewer.sortButton.setAlpha(1f);
            }
        }

        // Every branch above has assigned cursorLoader by this point, so registration and start
        // always run on the new loader.
        viewer.cursorLoader.registerListener(1, viewer.loaderCallbacks);
        viewer.cursorLoader.startLoading();
    }
}
