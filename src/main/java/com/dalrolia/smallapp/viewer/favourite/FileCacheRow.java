/*
 * Pairs a source URI, which is the key, with the absolute path of its cached file on disk, and
 * gives the FILE_CACHE column names and types.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.util.ArrayMap;

import java.io.File;

public class FileCacheRow implements DbRow {

	public static final String[]				COLUMNS			= new String[] { "URI", "FILE", null };

	public static final ArrayMap<String, String>	SCHEMA			= new ArrayMap<String, String>();
	static {
		SCHEMA.put(COLUMNS[0], "STRING PRIMARY KEY NOT NULL");
		SCHEMA.put(COLUMNS[1], "STRING");
	}

	private final ContentValues	values	= new ContentValues();


	public FileCacheRow(Uri uri, File file) {
		values.put(COLUMNS[0], uri.toString());
		// A null file is stored as an empty path, so this constructor never puts null into FILE.
		values.put(COLUMNS[1], file!=null ? file.getAbsolutePath() : "");
	}

	@Override
	public String getKeyColumn() {
		return COLUMNS[0];
	}

	public File getFile() {
		// Builds a new File from the stored path on each call; the file it names may no longer
		// exist.
		return new File((String) values.get(COLUMNS[1]));
	}

	@Override
	public Object getKeyValue() {
		return values.get(COLUMNS[0]);
	}

	@Override
	public ContentValues getValues() {
		return values;
	}

	@Override
	public void setId(long id) {
		// no id in the table
	}

}
