/*
 * Switches the viewer from the pager to video playback and prepares a player for one URI. It
 * resets the bars and play button, animates the return button to the carousel icon, and releases
 * any existing player. It then picks PlayerWrapper for .mpd URIs on KitKat and later, or
 * VideoPlayer otherwise, configures it, and starts asynchronous preparation with the viewer as
 * prepared, error and completion listener. A failure during setup resets the viewer and shows a
 * short toast.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.video.media.PlayerWrapper;
import com.dalrolia.player.VideoPlayer;
import com.dalrolia.util.ToastUtils;

class PreparePlayerTask implements Runnable {
    final VideoViewer viewer;
    private final Uri uri;
    private final int position;
    private final boolean autoPlay;

    PreparePlayerTask(final VideoViewer viewer, final Uri uri, final int position, final boolean
            autoPlay) {
        this.viewer = viewer;
        this.uri = uri;
        this.position = position;
        this.autoPlay = autoPlay;
    }

    @Override
    public void run() {
        viewer.pager.setVisibility(View.INVISIBLE);

        viewer.bottomBar.setVisibility(View.VISIBLE);
        viewer.topBar.setVisibility(View.VISIBLE);

        viewer.miniThumb.setVisibility(View.GONE);

        // hideBottomBarRunnable runs synchronously here, between the two places where the bars are
        // made visible.
        viewer.hideBottomBarRunnable.run();

        Resources resources = viewer.getResources();

        // The bars are made visible again after hideBottomBarRunnable, whatever visibility that
        // runnable left them with.
        viewer.bottomBar.setVisibility(View.VISIBLE);
        viewer.topBar.setVisibility(View.VISIBLE);

        viewer.playButton.setImageDrawable(resources.getDrawable(R.drawable
                .ic_action_play_over_video));
        viewer.playButton.setContentDescription(resources.getText(R.string.play));

        ImageTransition transition = new ImageTransition(viewer,
                viewer.returnButton, 0L, viewer.getResources().getDrawable(R.drawable
                .ic_view_carousel_white));
        transition.start();

        // While video is shown, the return button shows the carousel icon and is described as
        // stop.
        viewer.returnButton.setContentDescription(resources.getText(R.string.stop));

        // The old player is stopped, released and replaced under the viewer lock that PauseTask
        // also takes, so a pause never acts on a released player.
        synchronized (viewer) {
            if (null != viewer.mediaPlayer) {
                viewer.mediaPlayer.stop();
                viewer.mediaPlayer.release();
                viewer.mediaPlayer = null;
            }

            // Any URI whose text contains .mpd anywhere counts, for example ".../stream.mpd?x=1",
            // not only URIs that end with it.
            if (uri.toString().contains(".mpd") && Build.VERSION.SDK_INT >= Build.VERSION_CODES
                    .KITKAT) {
                viewer.mediaPlayer = new PlayerWrapper();
            } else  {
                viewer.mediaPlayer = new VideoPlayer();
            }
        }

        try {
            viewer.mediaPlayer.setDataSource(viewer, uri);
            // Start position and auto-play are set before prepareAsync, so they are in place when
            // preparation completes.
            viewer.mediaPlayer.setStartPosition(position);
            viewer.mediaPlayer.setAutoPlay(autoPlay);
            // Looping is on only when repeatMode equals 1.
            viewer.mediaPlayer.setLooping(viewer.repeatMode == 1);

            // The surface is shown and the curtain lifted only while the window is not minimized.
            if (!viewer.isMinimized()) {
                viewer.videoSurface.setVisibility(View.VISIBLE);
                viewer.liftCurtain();
            }

            // The listeners are attached before prepareAsync, so the prepared and error callbacks
            // cannot fire before they are set.
            viewer.mediaPlayer.setPreparedListener(viewer);
            viewer.mediaPlayer.setErrorListener(viewer);
            viewer.mediaPlayer.setCompletionListener(viewer);

            viewer.mediaPlayer.setLooping(viewer.repeatMode == 1);

            viewer.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any exception from the setup calls resets the viewer with true and tells the user
            // that no suitable player was found.
            viewer.resetViewer(true);
            ToastUtils.showToast(viewer.getApplicationContext(), R.string.no_suitable_player, Toast.LENGTH_SHORT);
        }
    }
}
