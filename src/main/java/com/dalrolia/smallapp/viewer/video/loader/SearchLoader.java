package com.dalrolia.smallapp.viewer.video.loader;

import android.content.Context;
import android.net.Uri;
import android.content.AsyncTaskLoader;

import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;

/**
 * Finds the pager position of a URI among the adapter's items: the first page with that URI, or
 * 0 when no page has it.
 */
public class SearchLoader extends AsyncTaskLoader<Integer> {
    private final CursorPagerAdapter adapter;
    private final Uri uri;

    public SearchLoader(Context context, CursorPagerAdapter adapter, Uri uri) {
        super(context);
        this.adapter = adapter;
        this.uri = uri;
    }

    @Override
    public Integer loadInBackground() {
        int count = adapter.getCount();
        for (int position = 0; position < count; position++) {
            ContentUriRef item = (ContentUriRef) adapter.getItem(position);
            if (item != null && uri.equals(item.buildUri())) {
                return position;
            }
        }
        return 0;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
