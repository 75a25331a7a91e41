/*
 * Runs a subclass's decodeBitmap on the AsyncTask worker thread with the ids passed to execute.
 * The result comes back on the UI thread, where interceptBitmap gets the first chance to use it,
 * and only otherwise is it shown in the target.
 */
package com.dalrolia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a bitmap in the background and hands it to interceptBitmap in the UI thread; when that
 * returns false, an ImageView target shows it.
 */
public abstract class BitmapLoadTask extends AsyncTask<Long, Void, Bitmap> {
    private final Context context;
    /**
     * A weak reference lets a target discarded while decoding be collected; get() then returns
     * null and the bitmap is only offered to interceptBitmap.
     */
    private final WeakReference<View> target;

    public BitmapLoadTask(Context context) {
        // With no target, onPostExecute passes null to interceptBitmap and nothing is shown
        // automatically.
        this(context, null);
    }

    public BitmapLoadTask(Context context, View target) {
        this.context = context;
        this.target = new WeakReference<View>(target);
    }

    public Context getContext() {
        return context;
    }

    public abstract Bitmap decodeBitmap(Context context, Long... params);

    public boolean interceptBitmap(Bitmap bitmap, View target) {
        return false;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {
        return decodeBitmap(context, params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        View view = target.get();
        // interceptBitmap is called even for a null bitmap or a gone view; when it returns true,
        // the default display is skipped.
        if (!interceptBitmap(bitmap, view) && bitmap != null && view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        }
    }
}
