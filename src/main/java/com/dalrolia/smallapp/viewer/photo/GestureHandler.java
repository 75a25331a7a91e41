/*
 * Moves the location bar with scroll gestures. A down shows the controls and rearms tracking, and
 * the first scroll after it stops tracking for that gesture when the touch began above the
 * viewer's free height. While tracking, each scroll shifts the bar by the scroll distance, clamped
 * from zero to the system app icon size. Then, 350 ms after the last scroll, HideControlsTask or
 * the hide-location runnable runs, depending on which half of that range the bar ends in.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalrolia.util.Logger;

class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final PhotoViewer viewer;
    private Runnable hideTask;
    private boolean downSeen;
    boolean tracking;

    GestureHandler(PhotoViewer photoViewer) {
        hideTask = new HideControlsTask(this);
        tracking = true;
        downSeen = false;
        viewer = photoViewer;
    }

    /* (non-Javadoc)
     * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Logger.log("onDown");
        viewer.showControls();
        downSeen = true;
        tracking = true;
        return super.onDown(e);
    }

    /* (non-Javadoc)
     * @see android.view.GestureDetector.SimpleOnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
        int limit = viewer.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        float value = 0f;
        float height = 0f;
        if (downSeen) {
            height = viewer.computeFreeHeight();
            // A touch that starts above the free height does not move the bar; with a negative
            // scroll distance it also queues the hide-location runnable at once.
            if (e1.getY() < height) {
                if (y < 0) {
                    viewer.postToUi(viewer.hideLocationRunnable);
                }
                tracking = false;
            }
            downSeen = false;
        }
        if (tracking) {
            // Example with a 48 px limit: translation 10 and scroll distance -20 give 30, which is
            // at least 24, so the hide-location runnable is queued; a result of -5 would clamp to
            // 0.
            height = viewer.locationBar.getTranslationY() - y;
            if (height < 0f) {
                height = value;
            } else {
                if (height > limit) {
                    height = limit;
                }
            }
            viewer.locationBar.setVisibility(View.VISIBLE);
            viewer.locationBar.setTranslationY(height);
            viewer.removeUiCallbacks(viewer.hideLocationRunnable);
            viewer.removeUiCallbacks(hideTask);
            if (height < limit * 0.5) {
                viewer.postToUiDelayed(hideTask, 350);
            } else if (height >= limit * 0.5) {
                viewer.postToUiDelayed(viewer.hideLocationRunnable, 350);
            }
        }
        return super.onScroll(e1, e2, x, y);
    }
}
