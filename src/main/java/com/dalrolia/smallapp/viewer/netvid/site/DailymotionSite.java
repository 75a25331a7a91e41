/*
 * Implements SiteHandler for Dailymotion by matching URLs with regular expressions and building
 * watch, embed, thumbnail and search URIs from ids. SiteHandler.forUrl picks this handler through
 * parseUrl. parseUrl accepts any text containing "dailymotion.com", trims it to start at "http" or
 * "dailymotion", and adds an https scheme when one is missing. The id readers return null when
 * their pattern does not match, and both URI builders put the start time into a start query
 * parameter.
 */
package com.dalrolia.smallapp.viewer.netvid.site;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DailymotionSite extends SiteHandler
{

	public String getStartTime(String url)
	{
		String startTime = null;
		
		if (url != null)
		{
			// Takes the digits after a t= or start= key that follows "?", "&" or "#"; for
			// "...?start=42&x" this gives "42". The greedy leading part makes the last such key in
			// the URL win.
			Pattern pattern = Pattern.compile("^.*[?&#](t=|start=)([0-9]+)(.*)");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find())
			{
				int groupCount = matcher.groupCount();
				for (int i=0; i<groupCount; i++)
				{
					Logger.log("TM: " + i + ": " + matcher.group(i));
				}
	
				// The pattern has three groups, so group 2, the digits, is always read after a
				// match.
				if (groupCount >= 2)
					startTime = matcher.group(2);
			}
		}
		
		return startTime;
	}

	public String getPlaylistId(String url)
	{
		String listStr = null;
		
		if (url != null)
		{
			// Group 2 runs from after "/playlist/" up to the first underscore, "?" or "#". For
			// ".../playlist/x5p_name", the result is "x5p".
			Pattern pattern = Pattern.compile("^.+\\/(playlist)\\/([^_?#]+)[^#]*(#video=([^_&]+))?");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find())
			{
				int listMatchCount = matcher.groupCount();
				for (int i=0; i<listMatchCount; i++)
				{
					Logger.log("RGXTSTP: " + i + ": " + matcher.group(i));
				}

				if (listMatchCount >= 2)
				{
					listStr = matcher.group(2);
					Logger.log("MCH: Return PLID of " + listStr);
				}
			}
		}
		
		return listStr;
	}

	public String getVideoId(String url)
	{
		String videoId = null;
		
		if (url != null)
		{
			// Group 1 is the path word and group 2 runs up to an underscore or "?"; for
			// ".../video/x7abc_title", group 2 is "x7abc".
			Pattern pattern = Pattern.compile("^.+\\/(video|hub|playlist)\\/([^_?]+)[^#]*(#video=)?([^_]+)?([^_&]+)?");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find())
			{
				int groupCount = matcher.groupCount();
				for (int i=0; i<groupCount; i++)
				{
					Logger.log("RGXTSTI: " + i + ": " + matcher.group(i));
				}
	
				if (groupCount >= 2)
				{
					// groupCount is fixed at 5 by the pattern, so every playlist URL takes group
					// 4, which can be null; other path words take group 2.
					if (matcher.group(1).equals("playlist") && (groupCount > 4))
						videoId = matcher.group(4);
					else
						videoId = matcher.group(2);
						
					Logger.log("MCH: Return ID of " + videoId);
				}
			}
		}
		
		return videoId;
	}

	public Uri parseUrl(String url)
	{
		Uri uri = null;
		
		if (url != null)
		{
			Pattern pattern = Pattern.compile("^(.*)(dailymotion\\.com)(\\S*)$");
			Matcher matcher = pattern.matcher(url);
			String nUrl = null;
			
			Logger.log("Valid DM: " + url);
			
			if (matcher.find())
			{
				Logger.log("Valid DM: Masuk");
				
				int idx = url.indexOf("http");
				
				if (idx < 0)
					idx = url.indexOf("dailymotion");
				
				if (idx > -1)
				{
					nUrl = url.substring(idx);
				}
			}
			
			Logger.log("Valid DM: " + nUrl);
			
			if (nUrl != null)
			{
				if (! nUrl.startsWith("http"))
					nUrl = "https://" + nUrl;
				
				uri = Uri.parse(nUrl);
			}
		}
		
		return uri;
	}

	public Uri getWatchUri(String url, String playlistId, int startTime)
	{
		Uri uri = null;
		
		if (url != null)
		{
			// With a playlist, the video id goes after "#video=" on a /playlist/ path; otherwise a
			// /video/ path is built. For example, id x1 with start 30 gives /video/x1 with
			// start=30.
			if (playlistId != null)
			{
				uri = Uri.parse("http://www.dailymotion.com/playlist/" + playlistId + "?html=1&autoplay=1&start=" + startTime + "#video=" + url);
			}
			else
			{
				uri = Uri.parse("http://www.dailymotion.com/video/" + url + "?html=1&autoplay=1&start=" + startTime);
			}
		}
		else
		{
			// This branch is reached only with a null url, and parseUrl returns null for null.
			uri = parseUrl(url);
		}
		
		return uri;
	}

	public Uri getThumbnailUri(String videoId)
	{
		return Uri.parse("http://www.dailymotion.com/thumbnail/video/" + videoId);
	}
	
	public boolean isEmbedUrl(String url)
	{
		boolean check = false;
		
		if ((url != null) && (! url.equals("about:blank")))
		{
			boolean onSiteHost = true;
			
			try
			{
				// A malformed URL leaves onSiteHost true, so only the "embed/" check decides.
				String host = new URL(url).getHost();
				onSiteHost = host.matches("^(.*)(dailymotion.com)(.*)");
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			check = (url.contains("embed/") && onSiteHost);
		}
		
		return check;
	}
	
	public Uri getEmbedUri(String videoId, String playlistId, int startTime)
	{
		Uri uri = null;
		
		if (videoId != null)
		{
			if (playlistId != null)
			{
				uri = Uri.parse("http://www.dailymotion.com/embed/playlist/" + playlistId + "?html=1&autoplay=1&start=" + startTime + "#video=" + videoId);
			}
			else
			{
				uri = Uri.parse("http://www.dailymotion.com/embed/video/" + videoId + "?html=1&autoplay=1&start=" + startTime);
			}
		}
		else
		{
			// As in getWatchUri, this runs only with a null id, so the result is null.
			uri = parseUrl(videoId);
		}
		
		return uri;
	}

	public Uri getSearchUri(String txt)
	{
		// Uri.encode percent-encodes the whole search text, including any "/", so it stays a
		// single path segment.
		Uri uri = Uri.parse("http://www.dailymotion.com/search/" + Uri.encode(txt));
		return uri;
	}

	public Uri getHomeUri()
	{
		return Uri.parse("http://www.dailymotion.com/");
	}

	/**
	 * This getter and the two below return resource ids, not colour values or drawables.
	 */
	public int getBackgroundColor()
	{
		return R.color.dailymotion_background_color;
	}

	public int getMenuIcon()
	{
		return R.drawable.ic_dm_menu;
	}

	public int getHomeMenuId()
	{
		return R.id.dailymotion_home;
	}
}
