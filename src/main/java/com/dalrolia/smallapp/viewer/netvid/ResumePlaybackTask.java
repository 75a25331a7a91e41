/*
 * Runs on the UI thread after a play callback. It takes audio focus, publishes the playing state
 * with the saved position, and refreshes rotation and title hiding.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.media.session.PlaybackState;

class ResumePlaybackTask implements Runnable
{
	final JsBridge bridge;
	
	ResumePlaybackTask(JsBridge b)
	{
		bridge = b;
	}

	@Override
	public void run()
	{
		bridge.viewer.requestAudioFocus(true);
		bridge.viewer.updatePlaybackState(PlaybackState.STATE_PLAYING, bridge.viewer.savedPositionMs);
		
		bridge.viewer.updateAutoRotate();
		bridge.viewer.scheduleTitleHide();
		
		if (bridge.viewer.isMinimized())
			bridge.viewer.refreshMinimizedView();
	}
}
