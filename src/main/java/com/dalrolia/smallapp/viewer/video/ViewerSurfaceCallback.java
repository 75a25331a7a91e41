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
        viewer.surfaceHolder = surfaceHolder;
        viewer.startPlayback();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (viewer) {
            viewer.surfaceHolder = null;
            if (viewer.player != null) {
                if (viewer.player.isPlaying() || viewer.player.isPaused()) {
                    viewer.player.setDisplay(null);
                }
            }
        }
    }
}
