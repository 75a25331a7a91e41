/*
 * Moves the viewer's WebView one step back or forward in its history. Nothing moves when there is
 * no WebView or no entry in that direction.
 */
package com.dalrolia.smallapp.viewer.netvid;

class HistoryNavTask implements Runnable
{
	final JsBridge bridge;
	private final boolean forward;
	
	HistoryNavTask(JsBridge b, boolean f)
	{
		bridge = b;
		forward = f;
	}

	@Override
	public void run()
	{
		if (bridge.viewer.webView != null)
		{
			// pageLoading is cleared whenever a WebView exists, even when no history step follows.
			bridge.viewer.pageLoading = false;
			
			if (forward)
			{
				if (bridge.viewer.webView.canGoForward())
					bridge.viewer.webView.goForward();
			}
			else
			{
				if (bridge.viewer.webView.canGoBack())
					bridge.viewer.webView.goBack();
			}
		}
	}
}
