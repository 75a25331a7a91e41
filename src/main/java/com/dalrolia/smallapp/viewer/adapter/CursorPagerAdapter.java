/*
 * Pages through the rows of a Cursor, one image per page, and fills each recycled page view in
 * stages. getItem turns a row into a ContentUriRef. getView resets the page to a placeholder and
 * then shows a local GIF directly, shows a cached thumbnail, or starts a ContentLoadTask. Both
 * non-GIF paths end in an ItemLoader whose completion reaches onPageLoaded, which finds the page
 * by its "pager"+position tag. It then reveals the subsampling view or starts a half-size zoom
 * load. The PageTag on each image view carries the current URI and its load task, so a rebind
 * cancels stale work.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalrolia.image.BitmapLoadTask;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.adapter.loader.ItemLoader;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.adapter.media.ViewGroupItem;
import com.dalrolia.smallapp.viewer.favourite.FileCacheRow;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.BitmapHelper;
import com.dalrolia.util.Logger;
import com.dalrolia.util.UriUtils;
import com.ortiz.touch.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class CursorPagerAdapter extends com.b.a.RecyclingPagerAdapter implements Loader.OnLoadCompleteListener {

	/**
	 * Also read by the listener classes and ContentLoadTask; if it implements CompletionListener
	 * or ItemsChangedListener, taps and zoom-out events are reported to it.
	 */
	final Context context;

	/**
	 * Minimum decode size; startZoomLoad uses the larger of this and the view's own size.
	 */
	int width;

	int height;

	String mimeType;

	@Override
	public void onLoadComplete(Loader loader, Object item) {
		// Every loader this adapter registers with must deliver a ViewGroupItem, or this cast
		// throws.
		onPageLoaded(loader, (ViewGroupItem) item);
	}

	/**
	 * Decodes at the given size, preferring a file already cached for this URI in FileCacheTable.
	 * If there is no row or no file, or if the file fails to decode, it loads from the URI itself.
	 * Only an http or https URI that decoded is then stored in the cache, under a name built from
	 * the URI, the Content-Disposition and the MIME type. If both attempts fail, the launcher icon
	 * is decoded at the same size instead.
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int width, int height, String mimeType) {
		Bitmap bitmap = null;
		boolean shouldCache = false;
		boolean success = false;
		FileCacheTable fc = FileCacheTable.getInstance(context.getApplicationContext());
		FileCacheRow item = (FileCacheRow) fc.findOne(new FileCacheRow(uri, null));
		if (item != null) {
			File cache = item.getFile();
			if (cache != null && cache.exists()) {
				Logger.debug("DBL: Read Full Image from File " + cache.getAbsolutePath());
				bitmap = BitmapHelper.loadImage(context, Uri.fromFile(cache), width, height, mimeType);
				success = bitmap != null;
			}
		}

		if (!success) {
			bitmap = BitmapHelper.loadImage(context, uri, width, height, mimeType);
			shouldCache = bitmap != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
			if (shouldCache) {
				String disposition = null;
				try {
					disposition = UriUtils.fetchContentDisposition(uri.toString());
				} catch (IOException e) {
					// the file name is built without a Content-Disposition
				}
				// A null disposition still yields a file name.
				fc.cacheBitmap(context, uri, bitmap, UriUtils.generateFileName(uri.toString(), disposition, mimeType));
			}
		}

		if (bitmap == null) {
			bitmap = BitmapHelper.decodeSampledResource(context.getResources(), R.drawable.ic_launcher, width, height);
		}
		return bitmap;
	}



	/**
	 * Starts a ZoomLoadTask with the view as both target and subject, and returns it so callers
	 * can keep it in PageTag.task. Each dimension is the larger of the view's size and the given
	 * minimum, divided by zoom. A 1080x1920 view with minimum 720x1280 asks for 540x960 at zoom 2
	 * and 1080x1920 at zoom 1.
	 */
	static BitmapLoadTask startZoomLoad(Context context, View view, Uri uri, int zoom, int mWidth, int mHeight, String mimeType) {
		Logger.debug("DBL: Zoom in load run success. Uri " + uri);
		BitmapLoadTask task = new ZoomLoadTask(context, view, view, zoom, uri, mimeType);
		long width = view.getWidth() > mWidth ? view.getWidth() : mWidth;
		long height = view.getHeight() > mHeight ? view.getHeight() : mHeight;
		task.execute(new Long[]{width / zoom, height / zoom});
		return task;
	}

	private Uri uri;
	/**
	 * True only while a non-null, open cursor is set; getCount and getItem check it together with
	 * cursor.
	 */
	private boolean hasCursor;
	private Cursor cursor;
	/**
	 * Index of "_id", or -1 when there is no cursor or no such column; used only for cursors that
	 * are not MediaCursor.
	 */
	private int idColumn;
	
	private int layoutId;

	private int maxZoom = 3;
	private int minZoom = 1;

	public CursorPagerAdapter(Context context, Cursor c, Uri uri, int layoutId, int width, int height, String mimeType) {
		this.context = context;
		this.uri = uri;
		this.layoutId = layoutId;
		this.height = height;
		this.width = width;
		this.mimeType = mimeType;
		// Goes through swapCursor so idColumn and hasCursor are set as on later swaps; this also
		// calls notifyDataSetChanged during construction.
		swapCursor(c);
	}

	@Override
	public int getCount() {
		return cursor != null && hasCursor ? cursor.getCount() : 0;
	}

	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		if ((cursor != null) && hasCursor) {
			// Locks on the cursor because moveToPosition changes its shared position. A
			// MediaCursor supplies the URI of its current row; other cursors supply the row id,
			// combined with the adapter's base uri. An unreachable position throws, while a
			// missing cursor yields null.
			synchronized (cursor) {
				if (cursor.moveToPosition(position) && !cursor.isAfterLast() && !cursor.isBeforeFirst()) {
					if (!(cursor instanceof MediaCursor)) {
						item = new ContentUriRef(uri, cursor.getLong(idColumn), position);
					} else {
						MediaCursor mc = (MediaCursor) cursor;
						item = new ContentUriRef(mc.getCurrentUri(), position);
					}
				} else {
					throw new IllegalStateException("couldn't move cursor to position " + position);
				}
			}
		}
		return item;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
		// pages are rebuilt after a cursor swap.
		return POSITION_NONE;
	}

	@Override
	protected View getView(Object item, View view, ViewGroup container) {
		ViewerApp application = (ViewerApp) context.getApplicationContext();
		ContentUriRef uriRef = (ContentUriRef) item;
		boolean isNewView = false;
		// Only a freshly inflated view gets a new PageTag and, further down, its listeners; a
		// recycled view keeps both.
		if (view == null) {
			Logger.debug("OPS: Using New View");
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutId, container, false);
			
			PageTag pTag = new PageTag();
			view.findViewById(R.id.page_image_view).setTag(pTag);
			isNewView = true;
		}
		
		TouchImageView imageView = (TouchImageView) view.findViewById(R.id.page_image_view);
		PageTag tag = (PageTag) imageView.getTag();
		tag.uri = uriRef.buildUri();
		
		SubsamplingScaleImageView subView = (SubsamplingScaleImageView) view.findViewById(R.id.page_image_view_sub);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pager_progress);
		
        // Reset because a recycled view may come from a page that was loaded fully; without it, a
        // double tap here would skip the full-size load.
        tag.fullyLoaded = false;

		// always cancel previous tasks
		if (tag.task != null) {
			BitmapLoadTask task = tag.task.get();
			if (task != null) {
				task.cancel(true);
			}
		}
		
		// Each page view is tagged "pager" + its position; onPageLoaded finds it by that tag.
		String key = "pager" + uriRef.getPosition();

		// Placeholder state: both image views are hidden and the progress bar is shown until one
		// of the load paths below reveals a view.
		imageView.setImageResource(R.drawable.ic_launcher);
		subView.setImage(ImageSource.resource(R.drawable.ic_launcher));
		subView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		Logger.debug("OPS: Uri " + uriRef.buildUri() + " is set into View");

		if (isNewView) {
			subView.setOnClickListener(new PageClickListener(this));

			imageView.setOnDoubleTapListener(null);
			imageView.setMaxZoom(maxZoom);
			imageView.setMinZoom(minZoom);
			imageView.setOnImageMaxZoomOutListener(new ZoomOutListener(this));
			imageView.setOnDoubleTapListener(new DoubleTapListener(this, imageView));
		}
		
		boolean checkSize = false;
		FileCacheTable fc = FileCacheTable.getInstance(context.getApplicationContext());

		// Passes false where ContentLoadTask passes true; a non-null result is shown at once as
		// the thumbnail.
		Bitmap bitmap = application.getBitmap(uriRef.buildUri(), mimeType, false, fc);
		// A null path skips both the GIF check and the subsampling setup.
		String path = UriUtils.getPath(context, uriRef.buildUri());

        boolean isGif = false;
		if (path != null) {
			Uri fileUri = Uri.fromFile(new File(path));
            if (path.trim().toLowerCase(Locale.US).endsWith(".gif")) {
                isGif = true;
            }

            // checkSize is true only for a local, non-GIF, non-video path. That is the only case
            // where the subsampling view gets the file directly.
            checkSize = !isGif && !"video/*".equals(mimeType);
			if (checkSize) {
				subView.setImage(ImageSource.uri(fileUri));
			}
		}


        // A local GIF takes precedence over a cached bitmap. This branch hides the progress bar
        // itself and starts no ItemLoader, so this bind gives no onPageLoaded call.
        if (isGif) {
            Logger.debug("OPS: Loading GIF");
            imageView.setVisibility(View.VISIBLE);
            imageView.setTag(tag);
            try {
                com.c.a.GifDrawable gifDrawable = new com.c.a.GifDrawable(context.getResources(), new File(path));
                imageView.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);
        } else if (bitmap != null) {
			Logger.debug("OPS: Loading From Cache (Thumb)");
			imageView.setImageBitmap(bitmap);
			tag = (PageTag) imageView.getTag();
			ItemLoader loader = new ItemLoader(context, container, tag.uri, key, checkSize);
			loader.registerListener(3, this);
			loader.startLoading();
		} else {
			Logger.debug("OPS: Loading From Content");
			// Kept in the tag, so a rebind of this view for another page cancels it.
			BitmapLoadTask task = new ContentLoadTask(this, context, null, imageView, application, container, key, checkSize);
			tag.task = new WeakReference<BitmapLoadTask>(task);
			task.execute(uriRef.getId());
		}
		
		
		// Set last so that onPageLoaded's findViewWithTag(key) matches this view; once the view is
		// rebound to another position, the old key no longer finds it.
		view.setTag(key);
		return view;
	}

	
	@Override
	public void notifyDataSetChanged() {
		Logger.debug("NOTIFYDATASET Pager Cursor Called.");
		super.notifyDataSetChanged();
	}
	
	@Override
	protected void releaseView(View view, Object object) {
		// Stops a com.c.a.GifDrawable on the page before the view is released; other drawables are
		// left as they are.
		TouchImageView imageView = (TouchImageView)view.findViewById(R.id.page_image_view);
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof com.c.a.GifDrawable) {
                com.c.a.GifDrawable gifDrawable = (com.c.a.GifDrawable) drawable;
                gifDrawable.stop();
            }
        }
	}



	/**
	 * Called when a page's loader has finished.
	 * 
	 * @param imageLoader
	 *            The loader that finished.
	 * @param item
	 *            The loaded page's result.
	 */
	public void onPageLoaded(Loader imageLoader, ViewGroupItem item) {
		// A null container, or a label no longer found in it because the page was rebound, ends
		// the call without changes.
		if (item.container != null) {
			View view = item.container.findViewWithTag(item.label);
			
			if (view != null) {
				SubsamplingScaleImageView subView = (SubsamplingScaleImageView) view.findViewById(R.id.page_image_view_sub);
				TouchImageView imageView = (TouchImageView) view.findViewById(R.id.page_image_view);
				
				// An oversized item shows the subsampling view and blanks the TouchImageView.
				// Otherwise the TouchImageView is shown and the subsampling view is reset to the
				// placeholder.
				if (item.oversized) {
					subView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.ic_launcher);
				} else {
					imageView.setVisibility(View.VISIBLE);
					subView.setImage(ImageSource.resource(R.drawable.ic_launcher));
					
					// check if valid
					PageTag pTag = (PageTag) imageView.getTag();
					if (pTag != null) {
						Uri uri = pTag.uri;
                        boolean isGif = false;
                        String path;
                        File cache = null;
						// Only http and https URIs are checked against the file cache for a GIF; a
						// local GIF is already handled in getView.
						if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
							FileCacheTable fc = FileCacheTable.getInstance(context.getApplicationContext());
							FileCacheRow fileItem = (FileCacheRow) fc.findOne(new FileCacheRow(uri, null));
							if (fileItem != null) {
								cache = fileItem.getFile();
                                if (cache != null) {
                                    path = cache.getAbsolutePath();
                                    isGif = path.trim().toLowerCase(Locale.US).endsWith(".gif");
                                }
							}
						}
                        if (!isGif) {
                            // Zoom 2 loads a half-size bitmap, and ZoomLoadTask leaves fullyLoaded
                            // false for it, so a later double tap can still fetch full size.
                            pTag.task = new WeakReference<BitmapLoadTask>(startZoomLoad(context, imageView, pTag.uri, 2, width, height, mimeType));
                        } else {
                            try {
                                com.c.a.GifDrawable gifDrawable = new com.c.a.GifDrawable(context.getResources(), cache);
                                imageView.setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
					}
                }
                    
				// Hidden in both branches once the loader's result has been applied.
				view.findViewById(R.id.pager_progress).setVisibility(View.GONE);
			}
		}
	}



	/**
	 * Takes effect only on pages inflated afterwards, since getView applies the limits once per
	 * new view.
	 */
	public void setZoomLimits(int maxZoom, int minZoom) {
		this.maxZoom = maxZoom;
		this.minZoom = minZoom;
	}

	/**
	 * Swap in a new Cursor, returning the old Cursor. The returned old Cursor
	 * is <em>not</em> closed.
	 * 
	 * @param newCursor
	 *            The new cursor to be used.
	 * @return Returns the previously set Cursor, or null if there was not one. If
	 *         the given new Cursor is the same instance is the previously set
	 *         Cursor, null is also returned.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		Logger.debug("SWAP Pager Cursor Called. Old Cursor=" + cursor + " New=" + newCursor);
		if (newCursor == cursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		// A closed cursor is handled like null: no pages are shown, but the previous cursor is
		// still returned for the caller to close.
		if (newCursor != null && !newCursor.isClosed()) {
			idColumn = newCursor.getColumnIndex("_id");
			cursor = newCursor;
			hasCursor = true;
		} else {
			idColumn = -1;
			cursor = null;
			hasCursor = false;
		}
		// Runs on every real swap; together with POSITION_NONE, this makes the pager rebuild its
		// pages.
		notifyDataSetChanged();
		return oldCursor;
	}
}
