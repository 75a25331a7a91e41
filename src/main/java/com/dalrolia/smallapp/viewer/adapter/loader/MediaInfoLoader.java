/*
 * Turns a list of uris into MediaInfo records on a loader thread and wraps them in a MediaCursor.
 * A uri for which fromUri returns null or throws URISyntaxException is logged and skipped, so the
 * cursor may hold fewer rows than there were uris, in input order.
 */
package com.dalrolia.smallapp.viewer.adapter.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalrolia.smallapp.viewer.adapter.cursor.MediaCursor;
import com.dalrolia.smallapp.viewer.adapter.cursor.MediaInfo;
import com.dalrolia.util.Logger;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class MediaInfoLoader extends AsyncTaskLoader {
    /**
     * A raw list. Each element is cast to Uri, and a non-Uri element throws ClassCastException,
     * which is not caught here.
     */
    private ArrayList uris;
    /**
     * The fallback mime type, applied to every uri whose own type can't be derived.
     */
    private String mimeType;

    public MediaInfoLoader(Context context, ArrayList uris, String mimeType) {
        super(context);

        this.uris = uris;
        this.mimeType = mimeType;
    }

    public Cursor loadMediaInfos() {
        ArrayList<MediaInfo> arrayList = new ArrayList<MediaInfo>();

        MediaInfo mediaInfo = null;

        for (Object z: uris) {
            try {
                Uri uri = (Uri)z;
                Logger.debug("DCLOAD: data input " + uri);
                mediaInfo = MediaInfo.fromUri(getContext(), uri, mimeType);
                if(mediaInfo != null) {
                    arrayList.add(mediaInfo);
                } else {
                    Logger.debug("DCLOAD: data output failed");
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return new MediaCursor(arrayList);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadMediaInfos();
    }
}
