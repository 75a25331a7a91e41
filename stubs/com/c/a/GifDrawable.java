/*
 * Stand-in for the animated GIF drawable of a GIF library whose artifact no registry serves;
 * written from the app's callers. The file is decoded with android.graphics.Movie; the drawable
 * draws the frame for the time since it started, scaled to its bounds, and schedules its next
 * frame until stop() stops it. Where Movie cannot decode the file (Robolectric has no Movie), the
 * first frame from BitmapFactory is drawn as a still image.
 */
package com.c.a;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

public class GifDrawable extends Drawable implements Runnable {

    private static final long FRAME_DELAY = 1000 / 30;

    private final Movie movie;
    private final Bitmap still;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private long start = -1;
    private boolean stopped;

    public GifDrawable(Resources res, File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("no such file: " + file);
        }
        Movie m = Movie.decodeFile(file.getAbsolutePath());
        movie = m != null && m.width() > 0 && m.height() > 0 ? m : null;
        still = movie == null ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (movie == null && still == null) {
            throw new IOException("cannot decode " + file);
        }
    }

    /** Stops the animation; the current frame stays drawn. */
    public void stop() {
        stopped = true;
        unscheduleSelf(this);
    }

    @Override
    public void draw(Canvas canvas) {
        if (movie == null) {
            canvas.drawBitmap(still, null, getBounds(), paint);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start < 0) {
            start = now;
        }
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
        Rect b = getBounds();
        int save = canvas.save();
        canvas.translate(b.left, b.top);
        canvas.scale((float) b.width() / movie.width(), (float) b.height() / movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(save);
        if (!stopped && duration > 0) {
            scheduleSelf(this, now + FRAME_DELAY);
        }
    }

    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : still.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : still.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
