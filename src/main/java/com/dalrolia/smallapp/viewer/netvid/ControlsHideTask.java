/*
 * Lets the gesture listener post a delayed hide that runs the viewer's hideBarsTask.
 */
package com.dalrolia.smallapp.viewer.netvid;

class ControlsHideTask implements Runnable
{
	final ViewerGestureListener gestureListener;
	
	ControlsHideTask(ViewerGestureListener l)
	{
		gestureListener = l;
	}

	@Override
	public void run()
	{
		gestureListener.viewer.hideBarsTask.run();
	}
}
