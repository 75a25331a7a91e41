/*
 * Runnable that pauses the viewer's current player, reports the paused state with the current
 * position, and switches the UI to its paused look: play icon, play description and no pending
 * timeTicker.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.res.Resources;
import android.media.session.PlaybackState;

import com.dalrolia.smallapp.viewer.R;

class PauseTask implements Runnable {
    final VideoViewer viewer;
    PauseTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        Resources resources = viewer.getResources();

        // Locks the viewer, the same monitor PreparePlayerTask holds while it releases and
        // replaces mediaPlayer, so a pause never runs in the middle of that swap.
        synchronized (viewer) {
            if (viewer.mediaPlayer != null) {
                viewer.mediaPlayer.pause();
                viewer.updatePlaybackState(PlaybackState.STATE_PAUSED,
                        viewer.mediaPlayer.getCurrentPosition());
                viewer.onPaused();
                viewer.playButton.setImageDrawable(resources.getDrawable
                        (R.drawable.ic_action_play_over_video));
                viewer.playButton.setContentDescription(resources.getText(R.string.play));
                // Cancels any pending timeTicker post so progress updates stop while playback is
                // paused.
                viewer.removeUiCallbacks(viewer.timeTicker);
            }
        }
    }
}
