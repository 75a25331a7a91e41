package com.dalrolia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Paths, MIME types and file names for the URIs that the viewers open.
 */
public class UriUtils {

    /**
     * The file path of a file URI, or the MediaStore data column of a content URI; null if none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Logger.log("URIUTILS: no path for " + uri + ": " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The MIME type that the URI's file extension names, or null.
     */
    public static String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : URLConnection.guessContentTypeFromName("." + extension);
    }

    /**
     * Asks the server for the URL's Content-Disposition header; null when it sends none.
     */
    public static String fetchContentDisposition(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            connection.connect();
            return connection.getHeaderField("Content-Disposition");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A file name for the URL, from the Content-Disposition value when there is one. An image
     * whose name has no known extension (guessed ".bin") is named ".jpg", so it is read as one.
     */
    public static String generateFileName(String url, String contentDisposition, String mimeType) {
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        return mimeType != null && mimeType.startsWith("image/") && name.endsWith(".bin")
                ? name.substring(0, name.length() - 4) + ".jpg" : name;
    }
}
