/*
 * Runs UriUtils.fetchContentDisposition for one Uri on a background thread and returns the result
 * as a one-element list of strings. onStartLoading forces a load on every start.
 */
package com.dalrolia.smallapp.viewer.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;

import com.dalrolia.util.UriUtils;

import java.io.IOException;
import java.util.ArrayList;

public class PathLoader extends AsyncTaskLoader<Object> {
    private Uri uri;

    public PathLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    public ArrayList<String> loadPaths() {
        ArrayList<String> uriList = new ArrayList<String>();
        try {
            uriList.add(UriUtils.fetchContentDisposition(uri.toString()));
        } catch (IOException e) {
            // On IOException the list is returned empty, so callers see zero entries instead of an
            // error.
            e.printStackTrace();
        }
        return uriList;
    }

    @Override
    public Object loadInBackground() {
        return loadPaths();
    }
    
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
