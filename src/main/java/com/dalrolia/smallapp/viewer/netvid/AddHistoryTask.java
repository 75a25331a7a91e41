/*
 * Records one URL in the search history table for the viewer's application context when run, so it
 * can be posted as a deferred task.
 */
package com.dalrolia.smallapp.viewer.netvid;

import com.dalrolia.smallapp.viewer.favourite.SearchHistoryTable;

class AddHistoryTask implements Runnable
{
	final NetVideoViewer viewer;
	private final String url;
	
	AddHistoryTask(NetVideoViewer v, String u)
	{
		viewer = v;
		url = u;
	}

	@Override
	public void run()
	{
		SearchHistoryTable.getInstance(viewer.getApplicationContext()).recordSearch(url);
	}
}
