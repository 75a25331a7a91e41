/*
 * Implements SiteHandler for YouTube, accepting either bare ids or full URLs. A bare 11-character
 * string is treated as a video id and an 18-character one as a playlist id, provided neither
 * contains "/" or "."; anything else goes through regular expressions. parseUrl, which
 * SiteHandler.forUrl uses, accepts text matching "youtube" or "youtu.be". The handler counts as
 * enabled only when BillingManager allows background playback.
 */
package com.dalrolia.smallapp.viewer.netvid.site;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.task.BillingManager;
import com.dalrolia.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeSite extends SiteHandler
{
	public String getStartTime(String url)
	{
		String startTime = null;
		
		if (url != null)
		{
			// The same t= or start= rule as Dailymotion: "&t=90" gives "90", while "&t=1m30s"
			// gives only "1".
			Pattern pattern = Pattern.compile("^.*[?&#](t=|start=)([0-9]+)(.*)");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find())
			{
				int groupCount = matcher.groupCount();
				for (int i=0; i<groupCount; i++)
				{
					Logger.log("TM: " + i + ": " + matcher.group(i));
				}
	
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
			// An 18-character string with no "/" or "." is returned unchanged as the playlist id.
			if ((url.length() == 18) && ! url.contains("/") && ! url.contains("."))
			{
				listStr = url;
			}
			else
			{
				Pattern pattern = Pattern.compile("^.*(list=)(PL)([^\\/\\.\\&]+)(.*)");
				Matcher matcher = pattern.matcher(url);
				
				if (matcher.find())
				{
					int listMatchCount = matcher.groupCount();
					
					if (listMatchCount >= 4)
					{
						// Only list ids beginning with "PL" match, and the prefix is joined back
						// on, so "list=PLabc&x=1" gives "PLabc". Any other list id gives null.
						listStr = matcher.group(2) + matcher.group(3);
					}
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
			// "about:blank" is also 11 characters long with no "/" or ".", so it is excluded
			// explicitly before a token is taken as a bare id.
			if ((url.length() == 11) && ! url.contains("/") && ! url.contains(".") && ! url.equals("about:blank") && ! url.contains(" "))
			{
				videoId = url;
			}
			else
			{
				// Otherwise the 11 characters after a known prefix such as "youtu.be/", "embed/",
				// "watch?v=" or "&v=" are taken; "watch?v=abcdefghijk&t=5" gives "abcdefghijk".
				Pattern pattern = Pattern.compile("^.*(youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=|\\&v=)([^\\/\\.]{11})(.*)");
				Matcher matcher = pattern.matcher(url);
				
				if (matcher.find())
				{
					int groupCount = matcher.groupCount();
		
					if (groupCount >= 2)
					{
						videoId = matcher.group(2);
						Logger.log("MCH: Return ID of" + videoId);
					}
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
			Pattern pattern = Pattern.compile("^.*(youtu)([.]?)(be)(\\S*)$");
			Matcher matcher = pattern.matcher(url);
			String nUrl = null;
			
			Logger.log("Valid YT: " + url);
			
			if (matcher.find())
			{
				// The text is cut at its first "http", or else at its first "youtu", and an https
				// scheme is added when one is missing.
				int idx = url.indexOf("http");
				
				if (idx < 0)
					idx = url.indexOf("youtu");
				
				if (idx > -1)
				{
					nUrl = url.substring(idx);
				}
			}
			
			if (nUrl != null)
			{
				if (! nUrl.startsWith("http"))
					nUrl = "https://" + nUrl;
				
				uri = Uri.parse(nUrl);
			}
		}
		
		return uri;
	}

	public Uri getWatchUri(String id, String playlistId, int startTime)
	{
		Uri uri = null;
		
		if (id != null)
		{
			// A bare id builds a watch URL with an optional list parameter and the start written
			// as "&t=<n>s". Other strings go through parseUrl, and a null id gives null.
			if ((id.length() == 11) && ! id.contains("/") && ! id.contains("."))
				uri = Uri.parse("https://www.youtube.com/watch?v=" + id + ((playlistId != null) ? "&list=" + playlistId : "") + "&t=" + startTime + "s");
			else
				uri = parseUrl(id);
		}
		
		return uri;
	}

	public Uri getThumbnailUri(String videoId)
	{
		return Uri.parse("https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg");
	}
	
	public boolean isEmbedUrl(String url)
	{
		boolean check = false;
		
		if ((url != null) && (! url.equals("about:blank")))
		{
			boolean onSiteHost = true;
			
			try
			{
				String host = new URL(url).getHost();
				// A malformed URL keeps onSiteHost true, which leaves only the "embed/" check to
				// decide.
				onSiteHost = host.matches("^.*(youtu)([.]?)(be)(.*)");
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			check = (url.contains("embed/") && onSiteHost);
		}
		
		return check;
	}
	
	public Uri getEmbedUri(String id, String playlistId, int startTime)
	{
		Uri uri = null;
		
		if (id != null)
		{
			// The embed URL adds fs=0, controls=2 and autoplay=1, an optional list parameter, and
			// the start in a start parameter.
			if ((id.length() == 11) && ! id.contains("/") && ! id.contains("."))
				uri = Uri.parse("https://www.youtube.com/embed/" + id + "?fs=0&controls=2&autoplay=1" + ((playlistId != null) ? "&list=" + playlistId : "") + "&start=" + startTime);
			else
				uri = parseUrl(id);
		}
		
		return uri;
	}

	public Uri getSearchUri(String txt)
	{
		Uri uri = Uri.parse("https://www.youtube.com/results?q=" + Uri.encode(txt));
		return uri;
	}

	public Uri getHomeUri()
	{
		return Uri.parse("https://www.youtube.com/");
	}

	public int getBackgroundColor()
	{
		return R.color.netvid_background_color;
	}

	public int getMenuIcon()
	{
		return R.drawable.ic_youtube_menu;
	}

	public int getHomeMenuId()
	{
		return R.id.youtube_home;
	}

	@Override
	public boolean isEnabled()
	{
		return BillingManager.isAllowBackgroundPlayback();
	}
}
