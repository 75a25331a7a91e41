/*
 * Clears the viewer's pending-search flag, then slides the location bar down by its own height. A
 * ViewHideTask, which sets the bar to GONE, is passed as the animation's callback.
 */
package com.dalrolia.smallapp.viewer.netvid;

import com.dalrolia.anim.ViewAnimUtils;
import com.dalrolia.smallapp.viewer.setting.AppSettings;

class AnimatedHideTask implements Runnable
{
	final NetVideoViewer viewer;
	
	AnimatedHideTask(NetVideoViewer v)
	{
		viewer = v;
	}

	@Override
	public void run()
	{
		viewer.searchPending = false;
		// The slide length in milliseconds comes from the "ansp" preference, and is 300 when
		// unset.
		int mSlideDuration = AppSettings.getPreferences(viewer.getApplicationContext()).getInt("ansp", 300);
		ViewAnimUtils.translate(viewer.locationBar, 0.0f, viewer.locationBar.getHeight(), mSlideDuration, new ViewHideTask(this));
	}
}
