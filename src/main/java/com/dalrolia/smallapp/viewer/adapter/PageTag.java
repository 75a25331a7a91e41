/*
 * Per-page state kept as the TouchImageView's tag: the shown URI, whether a full-size load has
 * begun decoding, and the current load task, held weakly.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.net.Uri;

import com.dalrolia.image.BitmapLoadTask;

import java.lang.ref.WeakReference;

public class PageTag {
	public Uri uri = null;
	public boolean fullyLoaded = false;
	public WeakReference<BitmapLoadTask> task = null;
	public boolean unusedFlag = false;
}
