/*
 * Adds item actions and background image caching to PlaybackService; subclasses supply the current
 * items, view mode and MIME type. Clipboard copy, edit, share and use-as each turn the references
 * from getItems() into URIs and hand them to the clipboard or a chooser. Each action that launches
 * an activity also minimizes the window. onCreate starts a low-priority HandlerThread whose
 * handler ImageCacher posts to. startCaching configures and resumes one reused cacher, and
 * pauseCaching stops it. onDestroy clears the handler before quitting the thread.
 */
package com.dalrolia.smallapp.viewer;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;

import java.util.ArrayList;

public abstract class ViewerBaseService extends PlaybackService {

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }


    public void copyToClipboard() {
        ContentUriRef[] selected = getItems();
        ClipboardManager mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = null;
        if (selected != null && selected.length >= 1) {
            Uri realUri = selected[0].buildUri();
            if (ContentResolver.SCHEME_CONTENT.equals(realUri.getScheme())) {
                String realPath = UriUtils.getPath(this, realUri);
                if (realPath != null) {
                    realUri = Uri.parse(ContentResolver.SCHEME_FILE + "://" + realPath);
                }
            }
            clip = ClipData.newUri(getContentResolver(), "URI", realUri);
            int clipCount = selected.length;
            if (clipCount > 1) {
                for (int i = 1; i < clipCount; i++) {
                    ContentUriRef selectedMediaData = selected[i];
                    realUri = selectedMediaData.buildUri();
                    if (ContentResolver.SCHEME_CONTENT.equals(realUri.getScheme())) {
                        String realPath = UriUtils.getPath(this, realUri);
                        if (realPath != null) {
                            realUri = Uri.parse(ContentResolver.SCHEME_FILE + "://" + realPath);
                        }
                    }
                    clip.addItem(new ClipData.Item(realUri));
                }
            }
        }

        if (mClipboard != null && clip != null) {
            mClipboard.setPrimaryClip(clip);
            ToastUtils.showToast(getApplicationContext(), android.R.string.copy, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Edits only the first selected item, typed with the viewer's MIME type and with read
     * permission granted; the window minimizes before the chooser starts.
     */
    public void openEditor() {
        ContentUriRef[] selected = getItems();
        if (selected != null && selected.length >= 1) {
            Uri realUri = selected[0].buildUri();
            String mimeType = getMimeType();
            Intent editIntent = new Intent(Intent.ACTION_EDIT);
            editIntent.setDataAndType(realUri, mimeType);
            editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(editIntent, getResources().getString(R.string.item_edit));
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            minimize();
            startActivity(chooserIntent);
        }
    }

    /**
     * Starts the background thread used for caching images.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The thread starts at minimum Java priority. PriorityBoostTask, posted before any caching
        // work, then sets its Android thread priority from inside the thread.
        cacheThread = new HandlerThread("cacherThread");
        cacheThread.setPriority(Thread.MIN_PRIORITY);
        cacheThread.start();
        handler = new Handler(cacheThread.getLooper());
        handler.post(new PriorityBoostTask(this));
    }

    /**
     * Stops the caching thread.
     */
    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();

        /* release active handler */
        handler = null;

        /* shutdown caching thread */
        if (cacheThread != null) {
            // quitSafely lets messages already due run before the looper stops; older platforms
            // fall back to quit, which drops all pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                cacheThread.quitSafely();
            else
                cacheThread.quit();
            cacheThread = null;
        }
    }

    public void pauseCaching() {
        if (cacher != null) {
            cacher.pause();
        }
    }

    public void startCaching(Uri baseUri, String type, Cursor cursor, int pos, boolean forward) {
        // One cacher is reused: its queued runs are removed before the cursor is swapped, then
        // filter, anchor and direction are set before resume posts it again. setSavedPosition
        // reads the cacher's current position, so the anchor becomes 0 instead of pos when that
        // position sits at an end.
        if (cacher == null) {
            cacher = new ImageCacher(this, cursor, baseUri);
        } else {
            if (handler != null)
                handler.removeCallbacks(cacher);

            cacher.setCursor(cursor);
        }
        cacher.setMimeFilter(type);
        cacher.setSavedPosition(pos);
        cacher.setForward(forward);
        cacher.resume();
    }

    /**
     * Share an item. This is a helper function that will call the appropriate
     * share action based upon the current viewmode.
     */

    public void shareItem() {
        // GRID_SELECT_MODE sends every selected URI with ACTION_SEND_MULTIPLE under getMimeType().
        // PAGER_MODE sends only the first, typed through UriUtils for file URIs and untyped
        // otherwise. GRID_MODE or an empty selection builds no intent, so nothing starts.
        Uri realUri;
        ContentUriRef[] selected = getItems();
        Intent it = null;
        if (selected != null && selected.length >= 1) {
            if (getViewMode() == ViewMode.GRID_SELECT_MODE) {
                it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> uriArray = new ArrayList<Uri>();
                it.setType(getMimeType());
                int clipCount = selected.length;
                for (int i = 0; i < clipCount; i++) {
                    uriArray.add(selected[i].buildUri());
                }
                it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
            } else if (getViewMode() == ViewMode.PAGER_MODE) {
                ContentUriRef selectedMediaData = selected[0];
                it = new Intent(Intent.ACTION_SEND);
                realUri = null;
                if (selectedMediaData != null) {
                    realUri = selectedMediaData.buildUri();
                    if (realUri != null) {
                        if (ContentResolver.SCHEME_FILE.equals(realUri.getScheme())) {
                            it.setDataAndType(realUri, UriUtils.getMimeType(realUri));
                        } else {
                            it.setData(realUri);
                        }
                        it.putExtra(Intent.EXTRA_STREAM, realUri);
                    }
                }
            }
        }

        if (it != null) {
            Intent ic = Intent.createChooser(it, getResources().getText(R.string.share));
            ic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ic);
            minimize();
        }
    }

    /**
     * Offers the first selected item to apps handling ACTION_ATTACH_DATA, with read permission and
     * the viewer's MIME type.
     */
    public void useItemAs() {
        Uri realUri = null;
        ContentUriRef[] selected = getItems();
        if (selected != null && selected.length >= 1) {
            realUri = selected[0].buildUri();
            String mimeType = getMimeType();
            Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            attachIntent.setDataAndType(realUri, mimeType);
            attachIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(attachIntent, getResources().getString(R.string.item_use_as));
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            minimize();
            startActivity(chooserIntent);
        }
    }

    public abstract ViewMode getViewMode();

    public abstract String getMimeType();

    public abstract ContentUriRef[] getItems();

    private HandlerThread cacheThread;
    /**
     * By default orders by modification date, newest first.
     */
    private String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    /**
     * Package-private so ImageCacher can post to and remove callbacks from the caching thread;
     * null before onCreate and after onDestroy.
     */
    Handler handler;
    /**
     * Created on the first startCaching and then reused.
     */
    private ImageCacher cacher = null;


}
