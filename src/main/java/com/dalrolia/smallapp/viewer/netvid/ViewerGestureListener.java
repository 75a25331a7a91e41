/*
 * Turns touch gestures on the viewer into control behaviour. A press toggles immersive mode, and a
 * vertical drag slides the location bar between 0 and the app icon size. A tap before the video is
 * hooked can restart playback. The first scroll of a gesture checks whether it began in the
 * header, and if so the drag moves nothing.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalrolia.util.Logger;

class ViewerGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final NetVideoViewer viewer;
	/**
	 * Posted 350 ms after a drag step that leaves the bar less than half shown.
	 */
	private Runnable hideRunnable = new ControlsHideTask(this);
	/**
	 * Set back to true on each press, and cleared for the rest of the gesture when the gesture
	 * starts in the header.
	 */
	boolean scrollEnabled = true;
	private boolean gestureStarted = false;
	
	ViewerGestureListener(NetVideoViewer v)
	{
		viewer = v;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		if (viewer.webView != null)
			viewer.webView.requestFocus();

		// A press leaves immersive mode when it is on; otherwise it enters immersive mode in web
		// mode or while a full-screen view exists.
		if (viewer.isImmersive())
		{
			viewer.setImmersive(false);
		}
		else if (viewer.isWebMode() || viewer.fullScreenView != null)
		{
			Logger.log("TTB1");
			viewer.setImmersive(true);
		}

		this.gestureStarted = true;
		this.scrollEnabled = true;
		return super.onDown(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		float translationY = 0.0f;
		int maxShift = viewer.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		
		if (this.gestureStarted)
		{
			if (e1.getY() < viewer.getHeaderHeight())
			{
				// A downward drag (negative distanceY) that starts in the header posts idleTask at
				// once.
				if (distanceY < 0f)
					viewer.postToUi(viewer.idleTask);

				Logger.log("Disable because " + e1.getY() + "<" + viewer.getHeaderHeight());

				this.scrollEnabled = false;
			}
			
			//Checking is turned off after this
			this.gestureStarted = false;
		}
		
		if (this.scrollEnabled)
		{
			translationY = viewer.locationBar.getTranslationY() - distanceY;
			// The value is clamped to the range 0 to maxShift; with a maxShift of 48 px, 60
			// becomes 48 and -5 becomes 0.
			translationY = (translationY < 0) ? 0 : ((translationY > maxShift) ? maxShift: translationY);
			viewer.locationBar.setVisibility(View.VISIBLE);
			viewer.locationBar.setTranslationY(translationY);
			viewer.removeUiCallbacks(viewer.idleTask);
			viewer.removeUiCallbacks(this.hideRunnable);
			// Both timers were removed above, so only one stays pending. With a maxShift of 48, a
			// translation of 20 queues the hide and 30 queues idleTask.
			if (translationY < maxShift * 0.5)
				viewer.postToUiDelayed(this.hideRunnable, 350);
			else if (translationY >= maxShift * 0.5)
				viewer.postToUiDelayed(viewer.idleTask, 350);
		}
		
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Taps are only examined before the video is hooked and with a site handler; otherwise
		// false lets the WebView handle them.
		if ((viewer.webView != null) && (! viewer.videoHooked))
		{
			WebView.HitTestResult target = viewer.webView.getHitTestResult();
			if ((target != null) && (viewer.siteHandler != null))
			{
				String currentVideoId = viewer.siteHandler.getVideoId(viewer.currentUrl);
				int resultType = target.getType();
				
				switch (resultType)
				{
				// Any hit other than a link resets playback when the current URL has a video id.
				default:
					if (currentVideoId != null)
					{
						resetPlayback();
						return true;
					}
					break;
					
				case WebView.HitTestResult.SRC_ANCHOR_TYPE:
					String videoId = viewer.siteHandler.getVideoId(target.getExtra());
					
					// Reset only when the tapped link points to the current video
					if (currentVideoId != null && videoId != null &&
							currentVideoId.equals(videoId))
					{
						resetPlayback();
						
						return true;
					}
					break;
				}
			}
		}
		
		return false;
	}

	/**
	 * Re-applies the full-screen CSS, runs the video setup again after 350 ms and starts again from
	 * position 0.
	 */
	private void resetPlayback()
	{
		viewer.injectFullscreenCss();
		viewer.postToUiDelayed(viewer.videoSetupTask, 350);
		viewer.savedPositionMs = 0;
	}

}
