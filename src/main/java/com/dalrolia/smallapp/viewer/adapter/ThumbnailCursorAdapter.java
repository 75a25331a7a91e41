/*
 * Cursor-backed adapter for a thumbnail grid that fills each cell from one row and loads its image
 * off the main thread. getView records the position, then bindView reads that row, fills the text
 * views and calls getBitmap with its flag false; on a null result it queues an IconLoadTask on a
 * private HandlerThread, which posts an IconPostTask back through uiHandler. Each cell's
 * ViewHolder carries the bound row id, so prepareTag can drop queued work for a row the cell no
 * longer shows and the post step can ignore stale results. Reordering works only for an
 * ArrayCursor.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.cursor.ArrayCursor;
import com.dalrolia.smallapp.viewer.PlaybackService;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.adapter.loader.TimedTask;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.FileSizeFormatter;
import com.dalrolia.util.Logger;
import com.dalrolia.view.ResizableAdapter;
import com.dalrolia.view.ResizableGridView;

import grid.reorder.adapter.ReorderableAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public class ThumbnailCursorAdapter extends CursorAdapter implements
        ReorderableAdapter, ResizableAdapter
{
    private final int placeholderRes;
    private final Uri baseUri;
    /**
     * Main-thread handler; IconLoadTask posts its IconPostTask through it so the views are only
     * touched on the UI thread.
     */
    final Handler uiHandler;
    /**
     * Handler on loaderThread; load tasks are posted with the cell's ImageView as token, so
     * removeCallbacks can drop them per cell.
     */
    private final Handler workerHandler;
    private final HandlerThread loaderThread;
    /**
     * Position of the row being built, written by getView just before super.getView calls
     * bindView, which moves the cursor to it; -1 until the first getView.
     */
    private int position = -1;
    private int itemLayoutId;
    /**
     * Package-visible so IconLoadTask can pass it to getBitmap.
     */
    String mimeType;
    /**
     * Fixed cell size from setItemSize; while null, cells keep the layout's own size.
     */
    private Rect itemBounds;
    private int columnCount = 1;

    public void setItemLayoutId(int itemLayoutId)
    {
        // Zero or negative ids are ignored; the new layout only affects cells inflated afterwards
        // by newView, not recycled ones.
        if (itemLayoutId > 0)
        {
            this.itemLayoutId = itemLayoutId;
        }
    }

    public ThumbnailCursorAdapter(Context context, Cursor c, int itemLayoutResId, Uri baseUri, int placeholder, String mimeType)
    {
        super(context, c, 0);
        this.placeholderRes = placeholder;
        this.itemLayoutId = itemLayoutResId;
        this.baseUri = baseUri;
        uiHandler = new Handler(Looper.getMainLooper());
        loaderThread = new HandlerThread("gridthumb");
        this.mimeType = mimeType;
        // setPriority uses Java's 1 to 10 scale; the PriorityRunnable posted below also lowers the
        // OS priority from inside the thread, since setThreadPriority acts on the calling thread.
        loaderThread.setPriority(4);
        // start must come before getLooper, which waits for the started thread's looper to exist.
        loaderThread.start();
        workerHandler = new Handler(loaderThread.getLooper());
        workerHandler.post(new PriorityRunnable(this));
    }

    @Override
    public synchronized View getView(int position, View convertView,
            ViewGroup parent)
    {
        // synchronized serializes getView calls so the position stored here is the one bindView
        // reads during super.getView.
        this.position = position;
        return super.getView(position, convertView, parent);
    }

    @SuppressLint("NewApi")
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // A recycled cell may still be checked from an earlier row, so the check is cleared before
        // binding.
        if (view instanceof Checkable)
        {
            ((Checkable) view).setChecked(false);
        }

        int sizeColumn, placeHolderColumn, dataColumn;

        // Long.MIN_VALUE marks that no row could be read
        long id = Long.MIN_VALUE;
        long dateModified = 0;
        long fileSize = 0;
        int pictureHeight = 0;
        int pictureWidth = 0;
        String scanName = null;

        if (cursor != null)
        {
            synchronized (cursor)
            {
                // As && binds tighter than ||, the bind stops if the cursor is closed or off
                // either end, or if it sits elsewhere and cannot be moved to the stored position;
                // a cursor already at that position is read as it is.
                if (cursor.isClosed() || cursor.isAfterLast() || cursor.isBeforeFirst() || cursor.getPosition() != position && !cursor.moveToPosition(position))
                {
                    // The cursor is closed or couldn't be moved to our position
                    Logger.debug("CURSOR: Cursor have been closed");
                    return;
                }
                // Every other column is optional: a missing index (-1) leaves its zero or null
                // default.
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                sizeColumn = cursor.getColumnIndex("date_modified");
                if (sizeColumn != -1)
                {
                    dateModified = cursor.getLong(sizeColumn);
                }
                sizeColumn = cursor.getColumnIndex("_size");
                if (sizeColumn != -1)
                {
                    fileSize = cursor.getLong(sizeColumn);
                }
                placeHolderColumn = cursor.getColumnIndex("_data");
                if (placeHolderColumn != -1)
                {
                    scanName = cursor.getString(placeHolderColumn);
                }
                dataColumn = cursor.getColumnIndex("height");
                if (dataColumn != -1)
                {
                    pictureHeight = cursor.getInt(dataColumn);
                }
                dataColumn = cursor.getColumnIndex("width");
                if (dataColumn != -1)
                {
                    pictureWidth = cursor.getInt(dataColumn);
                }
            }
        }

        // Only reached when a row was read; a null cursor leaves id at Long.MIN_VALUE and nothing
        // is bound.
        if (id != Long.MIN_VALUE)
        {
            // Get the ViewHolder back to get fast access to a TextView and the
            // ImageView.
            final ViewHolder holder = (ViewHolder) view.getTag();
            final ViewerApp app = (ViewerApp) context.getApplicationContext();

            // The placeholder goes in first so a recycled cell never shows the previous row's
            // image while its own loads.
            holder.icon.setImageDrawable(context.getResources().getDrawable(placeholderRes));

            // check the uri
            Uri uri;

            // A MediaCursor supplies the row's full uri itself; otherwise the _id is appended, so
            // baseUri with id 42 gives baseUri/42.
            if (cursor instanceof MediaCursor)
            {
                MediaCursor mediaCursor = (MediaCursor) cursor;
                uri = mediaCursor.getCurrentUri();
            }
            else
            {
                uri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            }
            Logger.debug("URI to bind: " + uri);

            FileCacheTable cacheTable = FileCacheTable.getInstance(mContext.getApplicationContext());
            // Passing false here, against true in IconLoadTask, makes this the bind-time lookup; a
            // null result sends the row to the worker thread.
            Bitmap cachedBitmap = app.getBitmap(uri, mimeType, false, cacheTable);

            if (holder.dateView != null)
            {
                // date_modified is read as seconds, hence the factor of 1000 to get the
                // milliseconds Date expects; a missing column gives 0, the epoch.
                Date dateVal = new Date(dateModified * 1000);
                Logger.debug("Date modified" + dateVal.toString());
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                holder.dateView.setText(dateFormat.format(dateVal));
            }

            if (holder.sizeView != null)
            {
                // With no _size column or a zero size, the byte count of a cached bitmap stands
                // in; from KitKat on, getAllocationByteCount also counts a reused buffer larger
                // than the bitmap needs.
                if (fileSize == 0 && cachedBitmap != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        fileSize = cachedBitmap.getAllocationByteCount();
                    }
                    else
                    {
                        fileSize = cachedBitmap.getByteCount();
                    }
                }
                String fileSizeStr = "";
                if (fileSize > 0)
                {
                    fileSizeStr = FileSizeFormatter.formatSize(fileSize);
                }

                String dimensOut = "";
                // Both dimensions must be positive; height 480 and width 640 give " (480x640)",
                // height first.
                if (pictureHeight > 0 && pictureWidth > 0)
                {
                    dimensOut = " (" + pictureHeight + "x" + pictureWidth + ")";
                }
                holder.sizeView.setText(fileSizeStr + dimensOut);
            }

            if (holder.nameView != null)
            {
                String tempName = null;

                // The last segment of the _data path is the file name, so a path ending
                // /pics/a.jpg gives a.jpg; without a path the full uri string is shown.
                if (scanName != null)
                {
                    tempName = Uri.fromFile(new File(scanName)).getLastPathSegment();
                }
                tempName = tempName != null ? tempName : uri.toString();
                holder.nameView.setText(tempName);
            }

            if (holder.separatorView != null)
            {
                // The separator is tinted only when the context is a PlaybackService; otherwise it
                // keeps its layout color.
                if (context instanceof PlaybackService)
                {
                    int accentColor = ((PlaybackService) context).getAccentColor();
                    holder.separatorView.setBackgroundColor(accentColor);
                }
            }

            if (cachedBitmap != null)
            {
                Logger.debug("GRIDVIEW:  Using From LRUCACHE");
                // prepareTag still runs on a cache hit so a queued load for an older row is
                // removed and itemId updated; its result is unused because no load is queued.
                prepareTag(holder, id);
                showFinalIcon(context, holder, cachedBitmap, false);
            }
            else
            {
                // False only when this holder already has a live task for the same id, so
                // rebinding the same row does not queue a second decode.
                if (prepareTag(holder, id))
                // now we should run thread and check incoming thread will get
                // the same OID.
                { // first time this should be executed. Once for each ID.
                    // postAtTime works on the uptime clock, so this is about 50 ms from now; a
                    // cell rebound to another row within that window has the task removed by
                    // prepareTag before it runs.
                    long waitDelay = 50L + SystemClock.uptimeMillis();
                    IconLoadTask loadTask = new IconLoadTask(this, id, app, uri, holder, context);
                    // Held weakly, so once the task has run and been collected, a later bind of
                    // the same id queues a fresh load.
                    holder.loadTask = new WeakReference<TimedTask>(loadTask);
                    this.workerHandler.postAtTime(loadTask, holder.icon, waitDelay);
                }
            }
        }
    }

    /**
     * Readies the holder for row id: a pending task for another id is removed from the worker
     * queue by its ImageView token, a live fade gets cancelIfStale(id), and itemId is set so
     * IconPostTask ignores late results for the old row. Returns whether a new load should be
     * queued.
     */
    private boolean prepareTag(ViewHolder holder, long id)
    {
        boolean shouldBindImage = true;
        if (holder.loadTask != null)
        {
            TimedTask oldtask = holder.loadTask.get();
            if (oldtask != null)
            {
                if (oldtask.itemId != id)
                {
                    workerHandler.removeCallbacks(oldtask, holder.icon);
                }
                else
                {
                    shouldBindImage = false;
                }
            }
        }

        if (holder.iconTransition != null)
        {
            ImageTransition fadeOld = holder.iconTransition.get();
            if (fadeOld != null)
            {
                fadeOld.cancelIfStale(id);
            }
        }
        holder.itemId = id;

        return shouldBindImage;
    }

    @SuppressLint("NewApi")
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // quitSafely, from API 18, lets messages already due run before stopping; quit drops all
        // pending ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            loaderThread.quitSafely();
        }
        else
        {
            loaderThread.quit();
        }
    }

    @Override
    public int getCount()
    {
        // A closed cursor reports zero items instead of being queried; a null cursor goes to
        // CursorAdapter, which returns 0 for it.
        if (getCursor() == null || !getCursor().isClosed())
        {
            return super.getCount();
        }
        else
        {
            return 0;
        }
    }

    public ContentUriRef getRecord(int pos)
    {
        // CursorAdapter.getItem moves mCursor to pos and returns it, or null when there is no
        // valid data, so cursor and mCursor are the same object below.
        Cursor cursor = (Cursor) getItem(pos);
        if (cursor != null)
        {
            synchronized (cursor)
            {
                // Throws rather than return a reference for the wrong row.
                if (!cursor.moveToPosition(pos) || mCursor.isAfterLast() || mCursor.isBeforeFirst())
                {
                    throw new IllegalStateException("couldn't move cursor to position " + pos);
                }
                if (!(mCursor instanceof MediaCursor))
                {
                    // mRowIDColumn is CursorAdapter's index of the _id column.
                    long id = mCursor.getLong(mRowIDColumn);
                    return new ContentUriRef(baseUri, id, pos);
                }
                else
                {
                    MediaCursor mediaCursor = (MediaCursor) mCursor;
                    Uri contentUri = mediaCursor.getCurrentUri();
                    return new ContentUriRef(contentUri, pos);
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids come from the _id column, so they stay tied to rows across data changes.
        return true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final LayoutInflater inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(itemLayoutId, parent, false);

        // A fixed cell size applies only when setItemSize has given bounds and the parent grid has
        // scaling enabled.
        if (itemBounds != null && parent instanceof ResizableGridView)
        {
            ResizableGridView gridView = (ResizableGridView) parent;
            if (gridView.getScaleEnabled())
            {
                view.setLayoutParams(new AbsListView.LayoutParams(itemBounds.width(), itemBounds.height()));
            }
        }

        ViewHolder holder = new ViewHolder();
        // Zero until the first bind; prepareTag then sets the real row id.
        holder.itemId = 0;

        // Any of these may be null if the layout lacks that id; bindView checks nameView,
        // dateView, sizeView and separatorView before use.
        holder.icon = (ImageView) view.findViewById(R.id.pic_icon);
        holder.nameView = (TextView) view.findViewById(R.id.file_name);
        holder.dateView = (TextView) view.findViewById(R.id.file_date);
        holder.sizeView = (TextView) view.findViewById(R.id.file_size);
        holder.separatorView = view.findViewById(R.id.line_separator);
        holder.loadTask = null;

        view.setTag(holder);
        return view;
    }

    @Override
    public void notifyDataSetChanged()
    {
        Logger.debug("NOTIFYDATASET GridView Cursor Called.");
        super.notifyDataSetChanged();
    }

    @Override
    public void setItemSize(Rect bounds)
    {
        itemBounds = bounds;
    }

    @Override
    public Cursor swapCursor(Cursor cursor)
    {
        Logger.debug("SWAP GridView Cursor Called. New=" + cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition)
    {
        Cursor cursor = getCursor();
        // Only an ArrayCursor can reorder rows in place; for other cursors the move is ignored,
        // matching isItemMovable.
        if (cursor instanceof ArrayCursor)
        {
            ArrayCursor arrayCursor = (ArrayCursor) cursor;
            arrayCursor.moveItem(fromPosition, toPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount()
    {
        return this.columnCount;
    }

    @Override
    public boolean isItemMovable(int position)
    {
        Cursor cursor = getCursor();
        if (cursor instanceof ArrayCursor)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onColumnCountChanged(int columns)
    {
        Logger.debug("Column Count Current: " + columns);
        columnCount = columns;
    }

    /**
     * Shows a bitmap in the holder's icon after cancelling any fade still held for it. With fade,
     * an ImageTransition tagged with the holder's current itemId is started and kept weakly;
     * without fade, the bitmap is set at once, as on a cache hit in bindView.
     */
    @SuppressLint("NewApi")
    static void showFinalIcon(Context context, final ViewHolder holder, Bitmap cachedBitmap, boolean fadeWhenChange)
    {
        if (holder.iconTransition != null)
        {
            ImageTransition oldTransition = holder.iconTransition.get();
            if (oldTransition != null)
            {
                oldTransition.cancel();
            }
        }
        Logger.debug("Loading Final Icon");
        if (fadeWhenChange)
        {
            ImageTransition fadeNew = new ImageTransition(context, holder.icon, holder.itemId, cachedBitmap);

            holder.iconTransition = new WeakReference<ImageTransition>(fadeNew.start());
        }
        else
        {
            holder.icon.setImageBitmap(cachedBitmap);
        }
    }
}
