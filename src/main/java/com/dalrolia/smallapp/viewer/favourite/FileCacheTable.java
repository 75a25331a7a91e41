/*
 * Keeps a disk cache of fetched images and streams. cacheBitmap and cacheStream write the data to
 * a file, then updateCacheRecord inserts or updates the FILE_CACHE row for its URI. The overridden
 * update and delete remove the previously recorded file from disk before changing the row, so a
 * replaced or dropped entry does not leave its old file behind.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dalrolia.smallapp.viewer.netvid.site.SiteHandler;
import com.dalrolia.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileCacheTable extends DbTable {

	@Override
	public List select(String selection, String[] selectionArgs) {
		return selectFileCaches(selection, selectionArgs);
	}

	protected FileCacheTable(CacheHelper helper) {
		super(helper);
	}

	public static FileCacheTable getInstance(Context context) {
		return new FileCacheTable(CacheHelper.getInstance(context));
	}


	public ArrayList selectFileCaches(String selection, String[] selectionArgs) {
		SQLiteDatabase db = getHelper().getReadableDatabase();

		ArrayList result = new ArrayList();
		// Each cursor row becomes a FileCacheRow; an empty result gives an empty list.
		Cursor c = db.query(getTableName(), FileCacheRow.COLUMNS, selection, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
			do {
				FileCacheRow row = new FileCacheRow(Uri.parse(c.getString(0)), new File(c.getString(1)));
				result.add(row);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return result;
	}

	public String getTableName() {
		return "FILE_CACHE";
	}

	@Override
	public String[] getColumns() {
		return FileCacheRow.COLUMNS;
	}

	@Override
	public void update(DbRow fileCacheRow) {
		// Reads the stored row first, because the file to remove is the one already recorded, not
		// the one in the incoming row.
		File oldFile = ((FileCacheRow)findOne(fileCacheRow)).getFile();
		if (oldFile!=null && oldFile.exists()) oldFile.delete();
		super.update(fileCacheRow);
	}

	/**
	 * Removes the cached file first, then the row. A uri without a row deletes nothing.
	 */
	@Override
	public void delete(DbRow fileCacheRow) {
		// A URI with no stored row gives null here, so no file is touched.
		FileCacheRow row = (FileCacheRow)findOne(fileCacheRow);
		File oldFile = row != null ? row.getFile() : null;
		if (oldFile!=null && oldFile.exists()) oldFile.delete();
		super.delete(fileCacheRow);
	}



	/**
	 * Writes the bitmap as WEBP and records it; returns the saved file, or null when saving or
	 * recording fails.
	 */
	public File cacheBitmap(Context context, Uri uri, Bitmap bm, String fileName) {
		File savedFile = null;

		try {
			Logger.log("DISKCACHE: updateFileCacheDB with Bitmap");
			// Files for URLs that SiteHandler recognises get the prefix "yt_", all others "http_".
			String baseFileName = (SiteHandler.forUrl(uri.toString())!=null ? "yt_" : "http_");
			savedFile = com.dalrolia.util.CacheHelper.saveBitmapToCache(context, bm, baseFileName, fileName, Bitmap.CompressFormat.WEBP);
			// The record is written inside the try, so a failure here also returns null even
			// though the file was already saved.
			updateCacheRecord(uri, savedFile);
		} catch (RuntimeException e) {
			e.printStackTrace();
			savedFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			savedFile = null;
		}

		return savedFile;
	}

	/**
	 * Same steps as cacheBitmap, but copies the stream as it is instead of encoding a bitmap.
	 */
	public File cacheStream(Context context, Uri uri, InputStream input, String fileName) {
		File savedFile = null;

		try {
			Logger.log("DISKCACHE: updateFileCacheDB with InputStream");
			String baseFileName = (SiteHandler.forUrl(uri.toString())!=null ? "yt_" : "http_");
			savedFile = com.dalrolia.util.CacheHelper.saveToCache(context, input, baseFileName, fileName);
			updateCacheRecord(uri, savedFile);
		} catch (RuntimeException e) {
			e.printStackTrace();
			savedFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			savedFile = null;
		}

		return savedFile;
	}

	private void updateCacheRecord(Uri uri, File thumbnailFile) {
		FileCacheRow newFileCache = new FileCacheRow(uri, thumbnailFile);
		// An existing row for this URI leads to an update, which also deletes the file that row
		// pointed to; otherwise a new row is inserted.
		if (findOne(newFileCache)!=null) {
			Logger.log("DISKCACHE: Update Cache for "+ uri +" as "+ thumbnailFile.getName());
			update(newFileCache);
		} else {
			Logger.log("DISKCACHE: Insert Cache for "+ uri + " as "+ thumbnailFile.getName());
			insert(newFileCache);
		}
	}
}
