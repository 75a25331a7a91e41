/*
 * Copies the content behind a list of intents into the app cache folder on a background thread and
 * returns the copies as file-Uri strings. For each intent it picks a "video_" or "image_" prefix
 * from the MIME type and opens the data Uri through the content resolver. It takes the file name
 * from the resolved file path when one exists, else from the URL-decoded Uri, and passes the
 * stream to CacheHelper. An intent whose copy fails with IOException or RuntimeException is
 * skipped, so the result can be shorter than the input.
 */
package com.dalrolia.smallapp.viewer.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrolia.util.CacheHelper;
import com.dalrolia.util.Logger;
import com.dalrolia.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ContentCopyLoader extends AsyncTaskLoader<Object> {
    /**
     * Raw list that copyToCache casts to a list of Intent objects.
     */
    private ArrayList intents = null;

    public ContentCopyLoader(Context context, ArrayList intents) {
        super(context);
        this.intents = intents;
    }

    public ArrayList copyToCache() {
        ArrayList list = new ArrayList();
        // A null intent list yields an empty result.
        if (this.intents != null) {
            for (Intent intent : (ArrayList<Intent>) this.intents) {
                Logger.debug("CVL: " + intent.getData());
                String type = intent.getType();
                String prefix = "image_";
                // Any MIME type containing "video" gets the video prefix; any other type keeps the
                // image prefix.
                if (type.contains("video")) {
                    prefix = "video_";
                }

                try {
                    InputStream is = null;
                    Uri uri = intent.getData();
                    is = getContext().getContentResolver().openInputStream(uri);
                    // Decoding percent escapes makes the fallback name readable, so a last segment
                    // of "my%20clip.mp4" becomes "my clip.mp4".
                    Uri localUri = Uri.parse(URLDecoder.decode(uri.toString(), "UTF-8"));
                    Uri pathUri = null;
                    String path = UriUtils.getPath(getContext(), uri);
                    if (path != null) {
                        pathUri = Uri.fromFile(new File(path));
                    }
                    // A real file path found by UriUtils is preferred for the name over the Uri's
                    // own last segment.
                    File out = CacheHelper.saveToCacheFolder(getContext(), is, prefix,
                            fileName(pathUri != null ? pathUri.getLastPathSegment() : localUri.getLastPathSegment()));
                    list.add(Uri.fromFile(out).toString());
                } catch (RuntimeException e2) {
                    e2.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Reduces a segment to its final name component and returns null for null, empty, "." or ".."
     * names; for example, "a/b/photo.jpg" becomes "photo.jpg".
     */
    private static String fileName(String segment) {
        if (segment == null) {
            return null;
        }
        String name = new File(segment).getName();
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    @Override
    public Object loadInBackground() {
        return copyToCache();
    }
    
    @Override
    protected void onStartLoading() {
        // Each start runs a new copy pass.
        forceLoad();
    }

}
