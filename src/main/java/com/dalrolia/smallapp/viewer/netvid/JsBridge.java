/*
 * Receives playback callbacks from the page's JavaScript and turns them into state on the shared
 * viewer: play state, position, duration, hook and ready flags, and retry count. These methods run
 * on the JavaScript bridge thread, so view and WebView work is handed to the UI thread through
 * postToUi. jsOnPause and jsOnPlay both route the position through jsOnPositionUpdate first.
 * jsReportSetup drives the retry loop of the viewer's videoSetupTask.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.annotation.SuppressLint;
import android.media.session.PlaybackState;
import android.webkit.JavascriptInterface;

import com.dalrolia.util.Logger;

import java.util.Date;

public class JsBridge
{
	final NetVideoViewer viewer;
	/**
	 * One ResumePlaybackTask instance is reused for every play callback.
	 */
	private Runnable resumeTask;
	
	public JsBridge(NetVideoViewer v)
	{
		viewer = v;
		resumeTask = new ResumePlaybackTask(this);
	}

	@JavascriptInterface
	public void jsAutoReplay(int flag)
	{
		viewer.autoReplay = (flag == 1);
	}

	@JavascriptInterface
	public void jsGoBackOrForward(boolean forward)
	{
		// Before navigating, the page is recorded as paused at position 0, and only then is the
		// history step queued on the UI thread.
		jsOnPause(0.0f);
		viewer.postToUi(new HistoryNavTask(this, forward));
	}

	@JavascriptInterface
	public void jsOnPause(float playbackPositionSec)
	{
		Logger.log("JS: On Pause");
		// playState 1 is set here on pause and 2 in jsOnPlay.
		viewer.playState = 1;
		jsOnPositionUpdate(playbackPositionSec);
		viewer.videoReady = true;
		viewer.updatePlaybackState(PlaybackState.STATE_PAUSED, viewer.savedPositionMs);
		viewer.scheduleVideoSetup();
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void jsOnPlay(float playbackPositionSec, String videoDurSec)
	{
		Logger.log("JS: On Play");

		jsOnPositionUpdate(playbackPositionSec);
		viewer.videoReady = true;
		viewer.playState = 2;
		// The duration arrives as the page's number in text: "125" or "125.4" gives 125 whole
		// seconds, while "NaN", "Infinity" or "" gives -1.
		viewer.videoDuration = (videoDurSec.matches("\\d+(\\.\\d+)?") ? (int) Double.parseDouble(videoDurSec) : -1);
		viewer.postToUi(resumeTask);
	}

	@JavascriptInterface
	public void jsOnPositionUpdate(float playbackPositionSec)
	{
		if (playbackPositionSec < 0)
		{
			viewer.savedPositionMs = -1;
		}
		else
		{
			// A position of 12.5 seconds becomes 12500 ms; the cast drops any fraction of a
			// millisecond.
			viewer.savedPositionMs = (long) (playbackPositionSec * 1000);
		}
		
		Date currentPosition = new Date(viewer.savedPositionMs);
		String strDate = viewer.timeFormat.format(currentPosition);
		
		// -1 means the page reported no position. In that case the time text is not updated, and
		// the viewer is told the playlist is missing when the current URL has no playlist id.
		if (viewer.savedPositionMs == -1)
		{
			if ((viewer.siteHandler != null) && (viewer.siteHandler.getPlaylistId(viewer.currentUrl) == null))
				viewer.onPlaylistMissing();
		}
		else
		{
			viewer.postToUi(new SetTimeTextTask(this, strDate));
		}
	}

	@JavascriptInterface
	public void jsReportSetup(boolean result)
	{
		Logger.log("JS: Setup Video : " + result);

		// The queued setup run is dropped first, so any report, success or failure, cancels a
		// pending retry.
		viewer.removeUiCallbacks(viewer.videoSetupTask);

		if (result == true)
		{
			viewer.videoHooked = true;
			viewer.videoReady = true;
			viewer.postToUiDelayed(new UrlCheckTask(this), 700);
		}
		else if (viewer.retryCount < 45)
		{
			viewer.retryCount++;
			viewer.postToUiDelayed(viewer.videoSetupTask, 1000);
		}
	}

	@JavascriptInterface
	public void jsStoreTime(int positionSec, int state)
	{
		// The pending run is removed before its state and position change, so only one run with
		// the new values is queued.
		viewer.removeUiCallbacks(viewer.sequenceTask);
		viewer.sequenceTask.setState(state);
		viewer.sequenceTask.setPosition(positionSec);
		viewer.postToUi(viewer.sequenceTask);
	}

}
