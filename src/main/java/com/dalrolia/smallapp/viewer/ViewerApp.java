/*
 * Application object that owns an in-memory LRU cache of thumbnails keyed by Uri and serves them
 * through getBitmap. getBitmap falls back from memory to a FileCacheTable disk entry, then to
 * downloading web images into that table, then to loading the Uri directly. onCreate must run
 * first, since it creates the cache and registers DialogActivity with DialogHelper. onTrimMemory
 * empties the cache under memory pressure and broadcasts FREE_MEM.
 */
package com.dalrolia.smallapp.viewer;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.BitmapHelper;
import com.dalrolia.util.DialogHelper;
import com.dalrolia.util.Logger;
import com.dalrolia.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class ViewerApp extends Application {
    /**
     * Null until onCreate; the other methods dereference it without a null check.
     */
    private android.support.v4.util.LruCache<Uri, Bitmap> bitmapCache = null;

    public void clearCache() {
        bitmapCache.evictAll();
    }

    private Bitmap loadFromDiskCache(Uri uri, String mime, FileCacheTable fileCacheTable) {
        // Looks up a probe row built from the Uri with a null second field; a row whose file no
        // longer exists counts as a miss.
        FileCacheRow fileCacheRow = (FileCacheRow) fileCacheTable.findOne(new FileCacheRow(uri, null));
        if (fileCacheRow != null) {
            File file = fileCacheRow.getFile();
            if (file != null && file.exists()) {
                Logger.log("DISKCACHE: Retrieving Cache for " + uri + " from file " + file.getName());
                return BitmapHelper.loadThumbnail(this, Uri.fromFile(file), mime);
            }
        }
        return null;
    }

    /**
     * Returns null for a null Uri, and on a memory miss when updateIfMissing is false; otherwise
     * it returns the thumbnail or, when every source fails, the launcher icon.
     */
    public Bitmap getBitmap(Uri uri, String mime, boolean updateIfMissing, FileCacheTable fileCacheTable) {
        Bitmap bitmap = null;
        if (uri != null) {
            bitmap = bitmapCache.get(uri);
            // Recycled bitmaps can no longer be drawn, so they are evicted and treated as a miss.
            if (bitmap != null && bitmap.isRecycled()) {
                bitmapCache.remove(uri);
                bitmap = null;
            }
            if (bitmap == null && updateIfMissing) {
                bitmap = loadFromDiskCache(uri, mime, fileCacheTable);
                if (bitmap == null) {
                    Logger.log("DISKCACHE: scheme = " + uri.getScheme());
                    if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && mime != null && mime.contains("image")) {
                        // Locking the Application and re-checking the disk cache means that when
                        // two threads miss on the same image, the second finds the file the first
                        // saved instead of downloading again; it also makes all such downloads run
                        // one at a time.
                        synchronized (this) {
                            bitmap = loadFromDiskCache(uri, mime, fileCacheTable);
                            if (bitmap == null) {
                                try {
                                    Logger.log("DISKCACHE: Manually Saving Online Image");
                                    URL url = new URL(uri.toString());
                                    String contentDisposition = null;
                                    // A failed Content-Disposition fetch is not fatal; null is
                                    // then passed to generateFileName instead.
                                    try {
                                        contentDisposition = UriUtils.fetchContentDisposition(uri.toString());
                                    } catch (IOException ioe) {
                                        contentDisposition = null;
                                    }
                                    File file = fileCacheTable.cacheStream(this, uri, url.openStream(), 
                                            UriUtils.generateFileName(uri.toString(), contentDisposition, mime));
                                    if (file != null && file.exists()) {
                                        bitmap = BitmapHelper.loadThumbnail(this, Uri.fromFile(file), "image/*");
                                    }
                                } catch (IOException ioe) {
                                    // Any IOException from building the URL, opening the stream or
                                    // caching falls back to loading the remote Uri directly.
                                    Logger.log("DISKCACHE: getting from BitmapHelper after Error");
                                    bitmap = BitmapHelper.loadThumbnail(this, uri, mime);
                                }
                            }
                        }
                    } else {
                        Logger.log("DISKCACHE: getting from BitmapHelper");
                        bitmap = BitmapHelper.loadThumbnail(this, uri, mime);
                    }
                }

                // Only real thumbnails are cached; the launcher-icon placeholder below is not, so
                // a later call retries the sources.
                if (bitmap != null) {
                    bitmapCache.put(uri, bitmap);
                }
                if (bitmap == null) {
                    int size = getResources().getDimensionPixelSize(R.dimen.max_grid_column_size);
                    bitmap = BitmapHelper.decodeSampledResource(getResources(), R.drawable.ic_launcher, size, size);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A 128 MB heap gives 134217728 / 1024 = 131072, then / 4 = 32768.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory()/1024) / 4; // max heap in KB / 4

        //Set debug tag
        Logger.setTag(getPackageName());

        bitmapCache = new UriBitmapCache(this, cacheSize);
        DialogHelper.setActivityClass(DialogActivity.class);
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.log("EVIC: " + level);
        switch (level) {
        // Only these two levels evict and broadcast; other levels just reach super.
        case TRIM_MEMORY_RUNNING_LOW:
        case TRIM_MEMORY_RUNNING_CRITICAL:
            bitmapCache.evictAll();
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalrolia.smallapp.FREE_MEM"));
            break;
        default:
            break;
        }
        super.onTrimMemory(level);
    }

    public void removeFromCache(Uri uri) {
        bitmapCache.remove(uri);
    }
}
