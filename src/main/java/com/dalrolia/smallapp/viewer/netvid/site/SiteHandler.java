/*
 * Base type for a per-site strategy. Each subclass reads video ids, playlist ids and start times
 * from URLs, and builds the home, watch, embed, thumbnail and search URIs the viewer loads. forUrl
 * picks a handler by trying each site's parseUrl in turn.
 */
package com.dalrolia.smallapp.viewer.netvid.site;

import android.net.Uri;

import com.dalrolia.view.MyWebView;

public abstract class SiteHandler
{
	public abstract Uri getHomeUri();
	public abstract Uri getWatchUri(String videoId, String playlistId, int startTime);
	public abstract String getStartTime(String url);
	public abstract int getBackgroundColor();
	public abstract Uri getEmbedUri(String videoId, String playlistId, int startTime);
	public abstract String getPlaylistId(String url);
	public abstract int getMenuIcon();
	public abstract String getVideoId(String url);
	public abstract int getHomeMenuId();
	public abstract Uri parseUrl(String url);
	public abstract Uri getThumbnailUri(String videoId);
	public abstract Uri getSearchUri(String txt);
	public abstract boolean isEmbedUrl(String url);

	/**
	 * The defaults are a null user agent, seekable and enabled; the Twitch and YouTube handlers
	 * override some of these.
	 */
	public String getUserAgent(String url)
	{
		return null;
	}
	
	public boolean isSeekable()
	{
		return true;
	}

	public boolean isEnabled()
	{
		return true;
	}	
	
	/**
	 * YouTube is tried first, then Dailymotion, then Twitch, and the first non-null parseUrl wins.
	 * The result is null when none of them match.
	 */
	public static SiteHandler forUrl(String url)
	{
		SiteHandler handler = null;
		YoutubeSite yt;
		
		yt = new YoutubeSite();
		if (yt.parseUrl(url) != null)
		{
			handler = yt;
		}
		else
		{
			DailymotionSite dm = new DailymotionSite();
			if (dm.parseUrl(url) != null)
			{
				handler = dm;
			}
			else
			{
				TwitchSite tw = new TwitchSite();
				if (tw.parseUrl(url) != null)
					handler = tw;
			}
		}
		
		return handler;
	}

	/**
	 * Turns autocomplete off on every INPUT element. When the page has an iframe and no element
	 * with id INPUT, the first iframe's document is used instead.
	 */
	public void disableAutocomplete(MyWebView webView)
	{
		if(webView != null)
		{
			webView.evaluateScript("\tvar docStart = document;\t" +
					"\tvar iframes = document.getElementsByTagName('IFRAME');\t" +
					"\tif(iframes[0] && docStart.getElementById('INPUT') == null){\t" +
					"\t\tdocStart = iframes[0].contentWindow.document;\t" +
					"\t}\t" +
					"\tvar textinputs = docStart.getElementsByTagName('INPUT');\t" +
					"\tvar j = textinputs.length;     if(j > 0) {\t" +
					"\t\tfor(var i = 0;i<j;i++){\t" +
					"\t\t\ttextinputs[i].setAttribute('autocomplete','off');\t" +
					"\t\t}\t" +
					"\t}");

		}
	}
}
