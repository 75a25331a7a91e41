package com.dalrolia.smallapp.viewer.video;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalrolia.util.Logger;

/**
 * Moves the top bar with vertical scrolls. When the scroll ends, it queues one of two hide tasks
 * depending on how far the bar is pulled.
 */
class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    final VideoViewer viewer;
    private Runnable hideRunnable = new HideBarTask(this);
    boolean scrollingAllowed = true;
    private boolean pendingDown = false;

    SwipeGestureListener(VideoViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Logger.debug("onDown");
        this.viewer.showControls();
        this.pendingDown = true;
        this.scrollingAllowed = true;
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float nextY = 0.0f;
        float barHeight = this.viewer.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        // Only the first scroll after a down decides this. A gesture that starts over the top bar
        // turns off bar dragging until the next down. If that gesture moves downwards (negative
        // distanceY), hideLocationRunnable is scheduled.
        if (this.pendingDown) {
            if (e1.getY() < this.viewer.computeFreeHeight()) {
                if (distanceY < 0.0f) {
                    this.viewer.postToUi(this.viewer.hideLocationRunnable);
                }
                this.scrollingAllowed = false;
            }
            this.pendingDown = false;
        }
        if (this.scrollingAllowed) {
            float curY = this.viewer.topBar.getTranslationY();
            nextY = curY - distanceY;
            // Clamped to the range 0 to app_icon_size. For example, with a 48 px bar the threshold
            // is 24. A pull to 20 queues HideBarTask; a pull to 30 queues hideLocationRunnable.
            // Both run after 350 ms.
            if (nextY < 0.0f) {
                nextY = 0.0f;
            } else if (nextY > barHeight) {
                nextY = barHeight;
            }
            this.viewer.topBar.setVisibility(View.VISIBLE);
            this.viewer.topBar.setTranslationY(nextY);
            // Both pending hides are cancelled first, so each scroll step leaves exactly one
            // queued.
            this.viewer.removeUiCallbacks(this.viewer.hideLocationRunnable);
            this.viewer.removeUiCallbacks(this.hideRunnable);
            if (nextY < barHeight * 0.5d) {
                this.viewer.postToUiDelayed(this.hideRunnable, 350);
            } else if (nextY >= barHeight * 0.5d) {
                this.viewer.postToUiDelayed(this.viewer.hideLocationRunnable, 350);
            }
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
