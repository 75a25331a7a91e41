/*
 * Loads the thumbnail for the minimized view. decodeBitmap fetches the image for the given URI
 * through the application's bitmap loader and cache table. interceptBitmap then shows the result
 * as a rounded icon in miniThumbView.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dalrolia.image.BitmapLoadTask;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.drawable.RoundedIconDrawable;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.BitmapHelper;

class ThumbnailTask extends BitmapLoadTask
{
	final NetVideoViewer viewer;
	private final Uri uri;
	private final FileCacheTable cacheTable;

	ThumbnailTask(NetVideoViewer v, Context context, Uri uri, FileCacheTable cacheTable)
	{
		super(context);
		viewer = v;
		this.uri = uri;
		this.cacheTable = cacheTable;
	}
	
	@Override
	public Bitmap decodeBitmap(Context context, Long... param)
	{
		return ((ViewerApp)viewer.getApplicationContext()).getBitmap(uri, "image/*", true, cacheTable);
	}

	@Override
	public boolean interceptBitmap(Bitmap result, View v)
	{
		// A null result falls back to a capture of the current WebView; if that also gives
		// nothing, no icon is shown.
		if (result == null)
		{
			//Try capture screen
			if (viewer.webView != null)
				result = BitmapHelper.captureWebView(viewer, viewer.webView);
		}

		if (result != null)
			new RoundedIconDrawable(viewer, viewer.miniThumbView, 0L, result).show();

		return true;
	}
}
