/*
 * Builds a media record from a Uri and an optional mime type. A content uri is first resolved to a
 * filesystem path through UriUtils. An http or https uri gives a record holding only uri and path,
 * while a file uri is checked on disk for size and modification time and then probed for image
 * bounds with BitmapFactory or for video size and duration with MediaMetadataRetriever. fromUri
 * returns null for a null or unresolvable uri, a missing file, an unknown mime type or any other
 * scheme.
 */
package com.dalrolia.smallapp.viewer.adapter.cursor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dalrolia.util.UriUtils;
import com.dalrolia.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class MediaInfo {
    /**
     * The uri as passed to fromUri, not the resolved file uri.
     */
    public Uri uri;
    public int width;
    public int height;

    /**
     * Seconds, taken from the file's lastModified; 0 for http and https records.
     */
    public long dateModified;
    public long size;
    /**
     * Milliseconds, from the video metadata; 0 for images and for anything not probed.
     */
    public long duration;

    public String path;

    public long uniqueId;
    private static Object lock = new Object();
    /**
     * Shared by all instances and guarded by lock, so ids stay distinct when records are built on
     * several loader threads.
     */
    private static long idCounter = 0;

    private MediaInfo(Uri uri, int width, int height, long dateModified, long size, long duration, String path){
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.dateModified = dateModified;
        this.size = size;
        this.duration = duration;
        this.path = path;

        // Each instance gets a sequential id, wrapping around before overflow
        synchronized (lock) {
            idCounter += 1;
            // The first record gets 1. Long.MAX_VALUE itself is never handed out: reaching it
            // resets the counter to 0 and that record gets 0, so ids repeat after a full cycle.
            if (idCounter == Long.MAX_VALUE) {
                idCounter = 0;
            }
            uniqueId = idCounter;
        }

    }

    public static MediaInfo fromUri(Context context, Uri uri, String mimeType) throws URISyntaxException {

        int width = 0;
        int height = 0;
        long duration = 0;

        String path = null;
        Uri fileUri = null;

        if(uri != null) {
            path = uri.toString();
            fileUri = uri;
            if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                path = UriUtils.getPath(context, uri);
                if(path != null)
                    fileUri = Uri.fromFile(new File(path));
                else
                    fileUri = null;
            }
        }


        Logger.debug("URICROW: url " + fileUri);

        if(fileUri == null)
            return null;

        String scheme = fileUri.getScheme();

        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new MediaInfo(uri, width, height, 0, 0, 0, path);
        } else if ("file".equals(scheme)) {
            File file = new File(new URI(fileUri.toString()));
            String mime = UriUtils.getMimeType(Uri.parse(fileUri.toString()));

            Logger.debug("URICROW: Mime is " + mime);

            // The mime type UriUtils derives for the file takes precedence; the caller's mimeType
            // is used only when that gives null.
            if(mime == null && mimeType != null){
                mime = mimeType;
            }

            if (file.exists() && mime != null) {
                long size = file.length();
                // Converts milliseconds to whole seconds by truncating, so 5999 becomes 5.
                long dateModified = file.lastModified() / 1000;

                // This is a substring test, so image/png matches. A mime type matching neither
                // branch still yields a record, with width, height and duration 0.
                if (mime.contains("image")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding only the header fills outWidth and outHeight without allocating
                    // pixels. If the decode fails without throwing, BitmapFactory sets both to -1,
                    // and that value is stored.
                    options.inJustDecodeBounds = true;
                    try {
                        AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(fileUri, "r");
                        BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
                        afd.close();
                        width = options.outWidth;
                        height = options.outHeight;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else if (mime.contains("video")) {
                    // Values are parsed in the order height, width, duration. A missing key makes
                    // the parse throw, so later values stay 0 and earlier ones are kept. The
                    // retriever is released either way.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(context, fileUri);

                        String heightStr = retriever.
                                extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        height = Integer.parseInt(heightStr);
                        String widthStr = retriever.
                                extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        width = Integer.parseInt(widthStr);
                        String durationStr = retriever.
                                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        duration = Long.parseLong(durationStr);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return new MediaInfo(uri, width, height, dateModified, size, duration, path);
            }

            return null;
        }

        return null;
    }
}
