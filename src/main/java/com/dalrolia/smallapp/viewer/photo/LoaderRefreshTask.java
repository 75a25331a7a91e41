/*
 * Replaces the viewer's media loader and starts it. Any previous loader is first unregistered,
 * stopped, abandoned and reset. FavoritesLoader is used when favouritesOnly is set.
 * MediaInfoLoader is used when the intent's EXTRA_STREAM list yields file, http or https URIs, or
 * content URIs that resolve to existing files. Otherwise a QueryLoader runs over external images,
 * using the stored selection, its args and an id filter built from the stream.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.dalrolia.smallapp.viewer.adapter.loader.MediaInfoLoader;
import com.dalrolia.smallapp.viewer.adapter.loader.QueryLoader;
import com.dalrolia.smallapp.viewer.favourite.loader.FavoritesLoader;
import com.dalrolia.util.Logger;
import com.dalrolia.util.UriUtils;
import com.sony.smallapp.SdkInfo;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LoaderRefreshTask implements Runnable {
    final PhotoViewer viewer;

    LoaderRefreshTask(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        // The sort button is disabled and dimmed to 0.3 alpha; only the QueryLoader branch turns
        // it back on.
        this.viewer.sortButton.setEnabled(false);
        this.viewer.sortButton.setAlpha(0.3f);
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> list = new ArrayList<String>();
        if (this.viewer.asyncLoader != null) {
            this.viewer.asyncLoader.unregisterListener(this.viewer.loaderListener);
            this.viewer.asyncLoader.stopLoading();
            this.viewer.asyncLoader.abandon();
            this.viewer.asyncLoader.reset();
            this.viewer.asyncLoader = null;
        }
        if (this.viewer.favouritesOnly) {
            this.viewer.asyncLoader = new FavoritesLoader(this.viewer, 1, "image/*");
        }
        else {
            // Arrays.asList alone is fixed-size and would reject remove, so the columns are copied
            // into an ArrayList first.
            final List<String> list2 = new ArrayList<String>(Arrays.asList(PhotoViewer.PROJECTION));
            // width and height columns are only available from API 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                list2.remove("width");
                list2.remove("height");
            }
            final String[] array = new String[list2.size()];
            list2.toArray(array);
            // sb holds the selection text and list holds its arguments; the stored selection goes
            // first so that the id filter can be ANDed onto it.
            if (this.viewer.selection != null) {
                sb.append(this.viewer.selection);
            }
            if (this.viewer.selectionArgs != null) {
                list.addAll(Arrays.asList(this.viewer.selectionArgs));
            }
            List<Uri> parcelableArrayListExtra = null;
            // The stream extra is read only when the SdkInfo API level is above 1; otherwise it
            // stays null and no id filter is added.
            if (SdkInfo.VERSION.API_LEVEL > 1) {
                final Intent intent = this.viewer.getIntent();
                parcelableArrayListExtra = null;
                if (intent != null) {
                    parcelableArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
            }
            ArrayList<Uri> list3 = null;
            if (parcelableArrayListExtra != null) {
                final int size = parcelableArrayListExtra.size();
                final StringBuilder sb2 = sb;
                // With a stored selection "a=?" the text becomes "a=? AND _id IN (" here, and
                // without one it starts "_id IN (". The clause is closed after the loop however
                // many placeholders were added.
                final StringBuilder sb3 = new StringBuilder(String.valueOf((this.viewer.selection != null) ? " AND " : ""));
                sb3.append("_id");
                sb3.append(" IN (");
                sb2.append(sb3.toString());
                for (int i = 0; i < size; ++i) {
                    final Uri uri = parcelableArrayListExtra.get(i);
                    final String scheme = uri.getScheme();
                    // Content URIs under the external images URI become id placeholders; other
                    // content URIs are resolved to a file path instead.
                    if ("content".equals(scheme)) {
                        if (uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                            // A comma goes before every placeholder except the first, so
                            // skipped URIs leave no dangling comma.
                            if (sb.charAt(sb.length() - 1) != '(') {
                                sb.append(",");
                            }
                            sb.append("?");
                            final List<String> pathSegments = uri.getPathSegments();
                            final int size2 = pathSegments.size();
                            long longValue;
                            if (size2 > 0) {
                                final StringBuilder append = new StringBuilder("SELINTENT: Selection Filter success ");
                                longValue = -1L;
                                Logger.log(append.append(longValue).toString());
                                // the last path segment is the media id
                                longValue = Long.parseLong(pathSegments.get(size2 - 1));
                                list.add(String.valueOf(longValue));
                            }
                        }
                        else {
                            Logger.log("NON CONTENT: " + uri);
                            // A resolved path that exists is added as a file URI. A null path or a
                            // missing file drops the URI, and any exception is printed and the URI
                            // skipped.
                            final String path = UriUtils.getPath(this.viewer, uri);
                            if (path != null) {
                                try {
                                    final File file = new File(path);
                                    if (file.exists()) {
                                        if (list3 == null) {
                                            list3 = new ArrayList<Uri>();
                                        }
                                        list3.add(Uri.fromFile(file));
                                    }
                                }
                                catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                    else if ("file".equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {
                        // The list is created before the existence check, so even a missing file
                        // makes list3 non-null and selects MediaInfoLoader.
                        if (list3 == null) {
                            list3 = new ArrayList<Uri>();
                        }
                        try {
                            if ("file".equals(scheme)) {
                                // File takes a java.net.URI, not an android Uri; a URI that isn't
                                // an absolute file URI throws and is caught below.
                                if (new File(new URI(uri.toString())).exists()) {
                                    list3.add(uri);
                                }
                            }
                            else {
                                // Web URIs are added without any check and set hasWebItems.
                                this.viewer.hasWebItems = true;
                                list3.add(uri);
                            }
                        }
                        catch (Throwable t2) {
                            t2.printStackTrace();
                        }
                    }
                }
                sb.append(")");
            }
            // Once any URI is collected, MediaInfoLoader is used and the id selection built in sb
            // goes unused.
            if (list3 != null) {
                this.viewer.asyncLoader = new MediaInfoLoader(this.viewer, list3, "image/*");
            }
            else {
                final String[] array2 = new String[list.size()];
                list.toArray(array2);
                // The query uses the trimmed projection, the built selection and args, and the
                // viewer's current sort order.
                this.viewer.asyncLoader = new QueryLoader(this.viewer, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, array, sb.toString(), array2, this.viewer.getSortOrder());
                this.viewer.sortButton.setEnabled(true);
                this.viewer.sortButton.setAlpha(1.0f);
            }
        }
        this.viewer.asyncLoader.registerListener(1, this.viewer.loaderListener);
        this.viewer.asyncLoader.startLoading();
        Logger.log("Refresh: Internal End, Waiting for Load to Complete");
    }
}
