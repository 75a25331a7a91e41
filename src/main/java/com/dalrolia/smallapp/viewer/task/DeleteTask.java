/*
 * Deletes a batch of media items off the main thread and shows a toast with how many were
 * processed. For each ContentUriRef it evicts the item from the ViewerApp cache and deletes the
 * underlying file. A content Uri is resolved to a path and its provider row is removed by id,
 * while a file Uri is converted directly. It then removes a matching favourite row and any
 * file-cache entry together with its cached file. Progress is published after each item, and the
 * loop stops early when the task is cancelled.
 */
package com.dalrolia.smallapp.viewer.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FavoriteRow;
import com.dalrolia.smallapp.viewer.favourite.FavoriteTable;
import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class DeleteTask extends AsyncTask<ContentUriRef, Integer, Integer> {
    private Context context;

    public DeleteTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    /**
     * Forwards to the base implementation; the values arrive as items done and total, for example
     * (3, 10).
     */
    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
    }

    protected Integer deleteItems(ContentUriRef... params) {
        ContentResolver cr = context.getContentResolver();
        // Counts items processed, not files removed: an item whose file was absent still counts.
        int i = 0;

        for (ContentUriRef uriRef : params) {
            // Cancellation is checked before each item, so an item already started is finished
            // before the loop stops.
            if (isCancelled()) {
                break;
            }
            Context ctx = context.getApplicationContext();
            // Cache eviction happens only when the application object is a ViewerApp.
            if (ctx instanceof ViewerApp)
                ((ViewerApp)ctx).removeFromCache(uriRef.buildUri());
            Uri uri = uriRef.buildUri();
            // For a content Uri, both the file at the resolved path and the provider row matching
            // the item's id are deleted.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String data = UriUtils.getPath(context, uri);
                if (data != null) {
                    File file = new File(data);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                String where = "_id = ?";
                cr.delete(uriRef.getBaseUri(), where, new String[] { String.valueOf(uriRef.getId()) });
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                try {
                    File file = new File(new URI(uri.toString()));
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            // The same probe row built from the Uri serves for both the lookup and the delete.
            FavoriteRow fav = new FavoriteRow(uri, 2, 0);
            FavoriteTable dbFav = FavoriteTable.getInstance(context.getApplicationContext());
            FavoriteRow row = (FavoriteRow) dbFav.findOne(fav);
            if (row != null) {
                dbFav.delete(fav);
            }
            FileCacheRow cache = new FileCacheRow(uri, null);
            FileCacheTable dbCache = FileCacheTable.getInstance(context.getApplicationContext());
            // The cached copy is deleted from disk before its row is removed, so no row outlives
            // its lookup.
            FileCacheRow cacheRow = (FileCacheRow) dbCache.findOne(cache);
            if (cacheRow != null) {
                File file = cacheRow.getFile();
                if (file.exists()) {
                    file.delete();
                }
                dbCache.delete(cache);
            }
            // Pre-incrementing makes the first update report 1 of the total.
            publishProgress(++i, params.length);
        }
        // Equals params.length unless the task was cancelled.
        return i;
    }

    @Override
    protected Integer doInBackground(ContentUriRef... params) {
        return deleteItems(params);
    }

    protected void showResult(Integer result) {
        // The processed count is formatted into the R.string.deleted text.
        ToastUtils.showToast(context, context.getResources()
                .getString(R.string.deleted, result),
                Toast.LENGTH_LONG);
    }

}
