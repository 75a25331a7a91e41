/*
 * Prefetches bitmaps for the rows of a media cursor on the service's background handler, one row
 * per run. Each run reads the URI at position under the cursor lock and afterwards restores the
 * cursor's own position. It asks ViewerApp.getBitmap to cache that URI, then steps position
 * forward or back and posts itself again. pause and resume stop and restart that chain.
 * savedPosition is the anchor the chain returns to at either end of the cursor and after 100
 * loads. ViewerBaseService.startCaching sets the filter, anchor and direction before calling
 * resume.
 */
package com.dalrolia.smallapp.viewer;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.Logger;

public class ImageCacher implements Runnable {

    final ViewerBaseService service;
    private Cursor cursor;
    private int loadCount;
    private int position;
    private Uri baseUri;
    private boolean paused;
    private boolean forward;
    private String mimeFilter;
    private int savedPosition;

    public ImageCacher(ViewerBaseService service, Cursor c, Uri uri) {
        this.service = service;
        this.loadCount = 0;
        this.position = 0;
        this.paused = false;
        this.forward = true;
        this.savedPosition = 0;
        this.cursor = c;
        this.baseUri = uri;
        this.paused = false;
    }

    /**
     * Records the cursor's current row as the anchor only when not already paused and the cursor
     * sits on a valid row, so repeated pauses keep the first value; queued runs are then dropped,
     * which stops the chain.
     */
    public void pause() {
        if (cursor != null) {
            synchronized (cursor) {
                if (!cursor.isClosed() && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                    if (!paused) {
                        this.savedPosition = cursor.getPosition();
                    }
                }
            }
        }

        loadCount = 0;

        if (service.handler != null)
            service.handler.removeCallbacks(this);

        paused = true;
    }

    /**
     * Restarts the chain. position jumps to the anchor only when coming out of a pause with the
     * cursor on a valid row; otherwise it continues from its current value.
     */
    public void resume() {

        if (cursor != null) {
            synchronized (cursor) {
                if (!cursor.isClosed() && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                    if (paused) {
                        position = savedPosition;

                        service.removeBackgroundCallbacks(this);

                        Logger.debug("CACHER: Resume from " + savedPosition);
                    }
                }
            }
        }

        loadCount = 0;

        if (service.handler != null)
            service.handler.post(this);

        paused = false;
    }

    @Override
    public void run() {
        if (cursor != null) {
            Uri cacheUri = null;
            int cursorPosition;
            int count = 0;

            // Locks on the cursor so this move-read-restore sequence cannot interleave with pause,
            // resume and setSavedPosition, which lock the same object.
            synchronized (cursor) {
                if (cursor == null || cursor.isClosed()) {
                    cacheUri = null;
                } else {
                    count = cursor.getCount();
                    if (count > 0 && position <= count) {
                        cursorPosition = cursor.getPosition();
                        // A position equal to count fails the move and leaves cacheUri null, which
                        // ends the chain because nothing is posted again.
                        if (cursor.moveToPosition(position)) {
                            if (!(cursor.isBeforeFirst() || cursor.isAfterLast())) {
                                Logger.debug("CACHER: Caching pos " + position);

                                if (cursor instanceof MediaCursor) {
                                    MediaCursor mediaCursor = ((MediaCursor) cursor);
                                    cacheUri = mediaCursor.getCurrentUri();
                                } else {
                                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                                    cacheUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                                }
                            }
                        }
                        cursor.moveToPosition(cursorPosition);
                    } else {
                        cacheUri = null;
                    }
                }
            }

            if (cacheUri != null) {
                ((ViewerApp) service.getApplicationContext()).getBitmap(
                        cacheUri, mimeFilter, true, FileCacheTable.getInstance(service
                                .getApplicationContext()));

                loadCount++;

                if (loadCount < 100) {
                    if (forward) {
                        position++;
                        if (service.handler != null)
                            service.handler.post(this);
                    } else {
                        position--;
                        if (service.handler != null)
                            service.handler.post(this);
                    }

                    // Example: count 10, anchor 8, forward: rows 8 and 9 load, then position
                    // becomes 10 and wraps to 8. Backward from anchor 2, rows 2, 1 and 0 load,
                    // then -1 wraps to 2. The wrap lands before the posted run executes, because
                    // that run uses this same handler thread after this one returns.
                    if (position == -1 || position == count) {
                        // Reached either end, continue from the saved position
                        position = savedPosition;
                    }
                } else {
                    // After 100 loads the chain returns to the anchor and pauses. paused is still
                    // false here, so pause may replace the anchor with the cursor's current row.
                    position = savedPosition;
                    loadCount = 0;
                    pause();
                }
            }
        }
    }

    public void setMimeFilter(String type) {
        mimeFilter = type;
    }

    public void setForward(boolean f) {
        forward = f;
    }

    /**
     * If position sits on an end, meaning -1 or the cursor count, the anchor becomes 0 instead of
     * pos. The count is 0 for a null or closed cursor, so a fresh cacher at position 0 with a
     * closed cursor stores 0.
     */
    public void setSavedPosition(int pos) {
        int count = 0;
        if (cursor != null) {
            synchronized (cursor) {
                if (cursor.isClosed() == false) {
                    count = cursor.getCount();
                }
            }
        }
        //check current position
        if (position == -1 || position == count)
            this.savedPosition = 0;
        else
            this.savedPosition = pos;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
}
