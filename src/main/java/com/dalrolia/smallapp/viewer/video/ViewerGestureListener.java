package com.dalrolia.smallapp.viewer.video;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

/**
 * Implements the gesture handler used by the viewer. A touch fades out the controls, and a
 * second touch within two seconds slides in the panel.
 */
class ViewerGestureListener extends GestureDetector.SimpleOnGestureListener {
    final VideoViewer viewer;
    long lastTapTime = 0;

    ViewerGestureListener(VideoViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        long time = e.getEventTime();
        if (viewer.isNarrowWindow() || viewer.isShortWindow()) {
            viewer.showControls();
        } else {
            int duration = AppSettings.getPreferences(viewer.getApplicationContext()).getInt("ansp", 300);
            ViewAnimUtils.fadeOut(viewer.playerBigButtons, duration, new GestureImmersiveRunnable(this));
        }
        if (lastTapTime == 0) {
            lastTapTime = time;
        } else if (lastTapTime + 2000L > time) { /* Tap occurred again within two seconds - show the control panel. */
            ViewAnimUtils.slide(viewer.playerBar, 1, true, 500, null);
            lastTapTime = time;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /* Give the main view focus so it can receive key events. */
                viewer.subPanel.requestFocus();
                break;
        }
        lastTapTime = time;
        return super.onDown(e);
    }
}
