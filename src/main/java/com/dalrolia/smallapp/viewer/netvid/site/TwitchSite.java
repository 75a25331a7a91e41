/*
 * Implements SiteHandler for Twitch channels, where the channel name plays the role of the video
 * id. It has no playlists or start times, reports itself as not seekable, and its embed form is
 * the channel path followed by /hls. parseUrl accepts any text containing "twitch.tv", trims it to
 * start at "http" or "twitch", and adds an https scheme when one is missing.
 */
package com.dalrolia.smallapp.viewer.netvid.site;

import android.net.Uri;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitchSite extends SiteHandler
{
	/**
	 * The first path segment that names the directory listing rather than a channel.
	 */
	private final static Object DIRECTORY_MARKER = "directory";

	@Override
	public String getUserAgent(String url)
	{
		// Non-embed pages get a fixed desktop browser user agent string; embed URLs get null.
		if (! isEmbedUrl(url))
			return "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0";
		else
			return null;
	}

	public String getStartTime(String url)
	{
		return null;
	}

	@Override
	public String getPlaylistId(String url)
	{
		return null;
	}

	@Override
	public boolean isSeekable()
	{
		return false;
	}

	public String getVideoId(String url)
	{
		String videoId = null;
		
		if (url != null)
		{
			// Group 2 is the path segment after the last "tv/", stopping at "_", "/" or "?";
			// ".../twitch.tv/somechannel/videos" gives "somechannel".
			Pattern pattern = Pattern.compile("^.+(tv)\\/([^_/?]+)");
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find())
			{
				int groupCount = matcher.groupCount();
				for (int i=0; i<=groupCount; i++)
				{
					Logger.log("RGXTSTI: " + i + ": " + matcher.group(i));
				}
	
				if (groupCount >= 2)
				{
					videoId = matcher.group(2);
					Logger.log("MCH: Return ID of " + videoId);
					
					// The directory listing and search pages are not channels, so they yield no id.
					if (DIRECTORY_MARKER.equals(videoId) || "search".equals(videoId))
						videoId = null;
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
			Pattern pattern = Pattern.compile("^(.*)(twitch\\.tv)(\\S*)$");
			Matcher matcher = pattern.matcher(url);
			String nUrl = null;
			
			Logger.log("Valid TW: " + url);
			
			if (matcher.find())
			{
				Logger.log("Valid TW: Masuk");
				
				int idx = url.indexOf("http");
				
				if (idx < 0)
					idx = url.indexOf("twitch");
				
				if (idx > -1)
				{
					nUrl = url.substring(idx);
				}
			}
			
			Logger.log("Valid Twitch: " + nUrl);
			
			if (nUrl != null)
			{
				if (! nUrl.startsWith("http"))
					nUrl = "https://" + nUrl;
				
				uri = Uri.parse(nUrl);
			}
		}
		
		return uri;
	}

	public Uri getWatchUri(String channelId, String playlistId, int startTime)
	{
		Uri uri = null;
		
		if (channelId != null)
		{
			uri = Uri.parse("http://www.twitch.tv/" + channelId);
		}
		else
		{
			// This branch is reached only with a null channel, and parseUrl returns null for null.
			uri = parseUrl(channelId);
		}
		
		return uri;
	}

	public Uri getThumbnailUri(String videoId)
	{
		// The thumbnail is a 640x360 live preview image named after the channel.
		return Uri.parse("http://static-cdn.jtvnw.net/previews-ttv/live_user_" + videoId + "-640x360.jpg");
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
				onSiteHost = host.matches("^(.*)(twitch.tv)(.*)");
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			// Here an embed URL means the channel's /hls form. A malformed URL leaves onSiteHost
			// true, so only the /hls check decides.
			check = (url.contains("/hls") && onSiteHost);
		}
		
		return check;
	}
	
	public Uri getEmbedUri(String videoId, String playlistId, int startTime)
	{
		Uri uri = null;
		
		if (videoId != null)
		{
			uri = Uri.parse("http://www.twitch.tv/" + videoId + "/hls");
		}
		else
		{
			// This runs only with a null id, so the result is null.
			uri = parseUrl(videoId);
		}
		
		return uri;
	}

	public Uri getSearchUri(String txt)
	{
		// The search text is percent-encoded into the query parameter.
		Uri uri = Uri.parse("http://www.twitch.tv/search?query=" + Uri.encode(txt));
		return uri;
	}

	public Uri getHomeUri()
	{
		return Uri.parse("http://www.twitch.tv/");
	}

	public int getBackgroundColor()
	{
		return R.color.twitch_background_color;
	}

	public int getMenuIcon()
	{
		return R.drawable.ic_twitch_menu;
	}

	public int getHomeMenuId()
	{
		return R.id.twitch_home;
	}
}
