/*
 * Tracks the surface's lifetime in the viewer's pendingHolder. Creation stores the holder and asks
 * the viewer to attach the display, while destruction clears the holder and detaches the player's
 * display.
 */
package com.dalrolia.smallapp.viewer.video;

import android.view.SurfaceHolder;

/**
 * Handles callbacks for SurfaceView surface.
 */
class ViewerSurfaceCallback implements SurfaceHolder.Callback {

    final VideoViewer viewer;

    ViewerSurfaceCallback(VideoViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int i2, int i3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        viewer.pendingHolder = surfaceHolder;
        viewer.attachDisplay();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Teardown holds the viewer's monitor so it cannot interleave with other code synchronized
        // on the viewer.
        synchronized (viewer) {
            viewer.pendingHolder = null;
            if (viewer.mediaPlayer != null) {
                // The display is detached only while the player is playing or ready.
                if (viewer.mediaPlayer.isPlaying() || viewer.mediaPlayer.isReady()) {
                    viewer.mediaPlayer.setDisplay(null);
                }
            }
        }
    }
}
