/*
 * Removes the location bar from layout by setting it to GONE; it is passed as AnimatedHideTask's
 * animation callback.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.view.View;

class ViewHideTask implements Runnable
{
	final AnimatedHideTask parent;
	
	ViewHideTask(AnimatedHideTask p)
	{
		parent = p;
	}

	@Override
	public void run()
	{
		parent.viewer.locationBar.setVisibility(View.GONE);
	}
}
