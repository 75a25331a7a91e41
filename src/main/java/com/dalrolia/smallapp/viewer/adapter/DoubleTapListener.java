/*
 * Turns gestures on a page's TouchImageView into loads and notifications. A double tap at minimum
 * zoom, or a pinch end above half the maximum zoom, starts a full-size ZoomLoadTask. That task is
 * kept in the view's PageTag, so it can be cancelled later.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalrolia.image.BitmapLoadTask;
import com.dalrolia.smallapp.viewer.listener.CompletionListener;
import com.dalrolia.util.Logger;
import com.ortiz.touch.TouchImageView;

import java.lang.ref.WeakReference;

/**
 * Handles taps on a page's TouchImageView. A single tap goes to the viewer's onComplete, and a
 * double tap may start a full-size load.
 */
class DoubleTapListener implements GestureDetector.OnDoubleTapListener {
    final CursorPagerAdapter pager;

    private final TouchImageView imageView;

    DoubleTapListener(CursorPagerAdapter pager, TouchImageView imageView) {
        this.pager = pager;
        this.imageView = imageView;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (pager.context instanceof CompletionListener) {
            ((CompletionListener) pager.context).onComplete();
        }
        // Reports the single tap as not consumed.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        PageTag tag = (PageTag) imageView.getTag();
        // Any running load is cancelled first, and a page already marked fullyLoaded then gets no
        // new load; a tag without a task leaves shouldRun true.
        boolean shouldRun = true;
        if (tag != null && tag.task != null) {
            BitmapLoadTask task = tag.task.get();
            if (task != null) {
                task.cancel(true);
            }
            shouldRun = !tag.fullyLoaded;
        }
        if (shouldRun) {
            TouchImageView view = imageView;
            // Only images that are not a com.c.a.GifDrawable drawable get a full-size reload.
            if (!(view.getDrawable() instanceof com.c.a.GifDrawable)) {
                // Zoom 1 requests the view's full size. The pinch branch runs only for a
                // TouchImageView.ACTION_PINCH_END event; with maximum zoom 3, the current zoom
                // must exceed 1.5.
                if (view.getCurrentZoom() == view.getMinZoom()) {
                    Logger.debug("DBL: Zoom in load run through double tap");
                    tag.task = new WeakReference<BitmapLoadTask>(CursorPagerAdapter.startZoomLoad(pager.context, imageView, tag.uri, 1, pager.width, pager.height, pager.mimeType));
                    imageView.setTag(tag);
                } else if (e.getAction() == TouchImageView.ACTION_PINCH_END) {
                    Logger.debug("DBL: Zoom in load through scaling");
                    if (view.getCurrentZoom() > view.getMaxZoom() * 0.5) {
                        Logger.debug("DBL: Zoom in load run through scaling. Run");
                        tag.task = new WeakReference<BitmapLoadTask>(CursorPagerAdapter.startZoomLoad(pager.context, imageView, tag.uri, 1, pager.width, pager.height, pager.mimeType));
                        imageView.setTag(tag);
                    }
                }
            }
        } else {
            Logger.debug("DBL: Image has been loaded fully");
        }
        return true;
    }
}
