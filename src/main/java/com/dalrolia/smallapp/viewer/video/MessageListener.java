package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.player.Player;
import com.dalrolia.player.PlayerInfoListener;
import com.dalrolia.util.Logger;

class MessageListener implements PlayerInfoListener {
    final VideoViewer viewer;
    MessageListener(final VideoViewer viewer) {this.viewer = viewer;}

    /**
     * Shows a received message as subtitle text and schedules the follow-up runnable.
     *
     * @param mp    the player the message comes from.
     * @param what  the message text.
     * @param extra the delay in milliseconds before the follow-up runnable runs.
     */
    @Override
    public void onInfo(final Player mp, final CharSequence what, final int extra) {
        Logger.debug("Message Received :" + what);

        // Removes any pending clearSubtitleRunnable first, so only the newest message's timer runs.
        viewer.removeUiCallbacks(viewer.clearSubtitleRunnable);

        if (null != what && what.length() > 0) {
            viewer.subtitleText.setText(what);
            viewer.postToUiDelayed(viewer.clearSubtitleRunnable, extra);
        } else {
            // A null or empty message leaves the text unchanged and uses a fixed 2000 ms delay.
            viewer.postToUiDelayed(viewer.clearSubtitleRunnable, 2000);
        }
    }
}
