// Stands in for the system's MediaStore provider (authority "media", the device's media
// provider app), which indexes external storage and is not part of Robolectric.
package com.dalrolia.stub.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The images and videos found (recursively) under Environment.getExternalStorageDirectory(), as
 * the tables content://media/external/images/media and content://media/external/video/media and
 * their item URIs (".../media/ID"). Each query first brings the index up to date with the disk,
 * into an in-memory SQLite table, and then runs the caller's projection, selection, arguments and
 * sort order on it. An id stays the same for as long as its file is indexed. Item URIs open as the
 * file (openInputStream, openAssetFileDescriptor); an image item also opens as its own thumbnail
 * (MediaStore.Images.Thumbnails.getThumbnail). A video has no thumbnail here, as nothing here can
 * decode a frame, and its duration is 0. A delete removes the matching files and rows.
 *
 * Registered under Robolectric by the host harness:
 * {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {
    // The real provider's media_type values.
    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/images/media", 1);
        MATCHER.addURI("media", "external/images/media/#", 2);
        MATCHER.addURI("media", "external/video/media", 3);
        MATCHER.addURI("media", "external/video/media/#", 4);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, date_modified INTEGER, width INTEGER,"
                + " height INTEGER, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT,"
                + " duration INTEGER, orientation INTEGER, media_type INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        sync(true);
        Cursor cursor = table(uri).query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Fills the cursor now, while no other call can change the table.
        cursor.getCount();
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Like the real one, the row stays until it is deleted here, even when the app has already
     * deleted its file: so the index is not pruned first.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        sync(false);
        Cursor cursor = table(uri).query(db, new String[] { "_id", "_data" }, selection,
                selectionArgs, null, null, null);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(1)).delete();
                count += db.delete("files", "_id = ?", new String[] { cursor.getString(0) });
            }
        } finally {
            cursor.close();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public synchronized String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == 1 || match == 3) {
            return match == 1 ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
        }
        return itemColumn(uri, "mime_type");
    }

    /** An item URI opens as its file. The thumbnail request ("image/*") opens images the same way. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String path = MATCHER.match(uri) % 2 == 0 ? itemColumn(uri, "_data") : null;
        if (path == null) {
            throw new FileNotFoundException("No media file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app does not insert media: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not update media: " + uri);
    }

    /** The images or the videos table, or one row of it, for the URI. */
    private SQLiteQueryBuilder table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        builder.appendWhere("media_type = " + (match <= 2 ? IMAGE : VIDEO));
        if (match % 2 == 0) {
            builder.appendWhere(" AND _id = " + Long.parseLong(uri.getLastPathSegment()));
        }
        return builder;
    }

    private String itemColumn(Uri uri, String column) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            return null;
        }
        Cursor cursor = table(uri).query(db, new String[] { column }, null, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Indexes new and changed files; with prune, also drops the rows of files that are gone. */
    private void sync(boolean prune) {
        if (prune) {
            Cursor cursor = db.query("files", new String[] { "_id", "_data" }, null, null, null,
                    null, null);
            try {
                while (cursor.moveToNext()) {
                    if (!new File(cursor.getString(1)).exists()) {
                        db.delete("files", "_id = ?", new String[] { cursor.getString(0) });
                    }
                }
            } finally {
                cursor.close();
            }
        }
        scan(Environment.getExternalStorageDirectory());
    }

    /** Like the real scanner, skips hidden files and folders, and folders with a .nomedia file. */
    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file);
            } else if (mimeType(file.getName()) != null) {
                index(file);
            }
        }
    }

    private void index(File file) {
        String path = file.getPath();
        long size = file.length();
        long modified = file.lastModified() / 1000;
        Long id = null;
        Cursor cursor = db.query("files", new String[] { "_id", "_size", "date_modified" },
                "_data = ?", new String[] { path }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                if (cursor.getLong(1) == size && cursor.getLong(2) == modified) {
                    return;
                }
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        String mime = mimeType(file.getName());
        File parent = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", file.getName());
        values.put("_size", size);
        values.put("date_modified", modified);
        values.put("mime_type", mime);
        // The real provider's bucket id: the hash of the lower-cased folder path.
        values.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", parent.getName());
        values.put("duration", 0);
        values.put("orientation", 0);
        values.put("width", 0);
        values.put("height", 0);
        if (mime.startsWith("image/")) {
            values.put("media_type", IMAGE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Through a plain stream: decodeFile closes through Robolectric, which fails on Java 17
            // unless java.io is opened to it.
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                // Left at 0 x 0.
            }
            values.put("width", Math.max(options.outWidth, 0));
            values.put("height", Math.max(options.outHeight, 0));
            values.put("orientation", orientation(path));
        } else {
            values.put("media_type", VIDEO);
        }
        if (id == null) {
            db.insert("files", null, values);
        } else {
            db.update("files", values, "_id = ?", new String[] { String.valueOf(id) });
        }
    }

    /** The image's EXIF rotation in degrees, as the real provider stores it. */
    private static int orientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            default: return null;
        }
    }
}
