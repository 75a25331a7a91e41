/*
 * Clears the viewer's timerMenuItem when a popup menu closes, holding the viewer's lock while it
 * does so.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.widget.PopupMenu;

class MenuDismissListener implements PopupMenu.OnDismissListener
{
	final NetVideoViewer viewer;
	
	MenuDismissListener(NetVideoViewer v)
	{
		viewer = v;
	}

	@Override
	public void onDismiss(PopupMenu arg0)
	{
		synchronized(viewer)
		{
			viewer.timerMenuItem = null;
		}
	}
}
