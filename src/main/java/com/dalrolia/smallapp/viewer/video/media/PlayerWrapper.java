package com.dalrolia.smallapp.viewer.video.media;

import com.dalrolia.player.VideoPlayer;

/**
 * The player for DASH (.mpd) streams, the app's way into the media engine. Until the engine's
 * playback is joined to it, it plays through MediaPlayer like VideoPlayer.
 */
public class PlayerWrapper extends VideoPlayer {
}
