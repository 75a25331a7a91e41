/*
 * Copies a cached photo file into the public pictures directory for "PhotoViewerSave" and reports
 * the outcome. buildResult runs savePhoto, and its Boolean reaches onResult and then
 * showSaveResult. savedPath and savedUri carry the copied file from the first step to the second.
 * On success the copy is handed to MediaScanner and a toast shows its path; otherwise a failure
 * toast appears.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.smallapp.viewer.task.MediaScanner;
import com.dalrolia.util.ContextAsyncTask;
import com.dalrolia.util.StorageUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;

import java.io.File;
import java.io.IOException;

class SavePhotoTask extends ContextAsyncTask {
    private final ContentUriRef[] cacheItems;
    private String savedPath;
    private Uri savedUri;
    final PhotoViewer viewer;

    SavePhotoTask(final PhotoViewer photoViewer, final Context context, final ContentUriRef[] cacheItems) {
        super(context);
        this.viewer = photoViewer;
        this.savedPath = null;
        this.savedUri = null;
        this.cacheItems = cacheItems;
    }

    @Override
    public void onResult(final Object o) {
        this.showSaveResult((Boolean)o);
    }

    @Override
    public Object buildResult(final Context context) {
        return this.savePhoto(context);
    }

    public Boolean savePhoto(final Context context) {
        final int length = this.cacheItems.length;
        final File publicPicturesDir = StorageUtils.getPublicPicturesDir("PhotoViewerSave");
        // When the returned directory doesn't exist, no item is tried and the result is false.
        if (publicPicturesDir.exists()) {
            final FileCacheTable instance = FileCacheTable.getInstance(this.viewer.getApplicationContext());
            // Only the first item that copies successfully is saved, because the method returns
            // true straight after it. With three items where the first has no cache row, the
            // second is copied and the third is never looked at.
            for (int i = 0; i < length; ++i) {
                final Uri buildUri = this.cacheItems[i].buildUri();
                if (buildUri != null) {
                    final FileCacheRow fileCacheRow = (FileCacheRow)instance.findOne(new FileCacheRow(buildUri, null));
                    if (fileCacheRow != null) {
                        final File file = fileCacheRow.getFile();
                        if (file != null && file.exists()) {
                            final File file2 = new File(publicPicturesDir, file.getName());
                            try {
                                StorageUtils.copyFile(file, file2);
                                this.savedPath = file2.getAbsolutePath();
                                this.savedUri = Uri.fromFile(file2);
                                return true;
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void showSaveResult(final Boolean b) {
        if (b) {
            // MediaScanner gets the saved path and the MIME type derived from its file URI.
            new MediaScanner(this.viewer, this.savedPath, UriUtils.getMimeType(this.savedUri)).connect();
            ToastUtils.showToast(this.viewer, this.viewer.getResources().getString(R.string.save_prompt, new Object[] { this.savedPath }), Toast.LENGTH_LONG);
        }
        else {
            ToastUtils.showToast(this.viewer, this.viewer.getResources().getString(R.string.save_item_failed), Toast.LENGTH_LONG);
        }
    }
}
