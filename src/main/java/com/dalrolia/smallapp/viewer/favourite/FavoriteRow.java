/*
 * Holds one favourite as ContentValues keyed by its URI string, together with a kind and a sort
 * order, and gives the column names and types that FAV_ITEMS is created from.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.util.ArrayMap;

public class FavoriteRow implements DbRow {

	public static final String[]				COLUMNS			= new String[] { "URI", "KIND", "URI_ORDER" };

	/**
	 * Maps each column name to its SQL type; CacheHelper joins these into the CREATE TABLE
	 * statement.
	 */
	public static final ArrayMap<String, String>	SCHEMA			= new ArrayMap<String, String>();
	static {
		SCHEMA.put(COLUMNS[0], "STRING PRIMARY KEY NOT NULL");
		SCHEMA.put(COLUMNS[1], "INTEGER");
		SCHEMA.put(COLUMNS[2], "INTEGER");
	}

	private final ContentValues	values	= new ContentValues();


	public FavoriteRow(Uri uri, int kind, int order) {
		values.put(COLUMNS[0], uri.toString());
		values.put(COLUMNS[1], kind);
		values.put(COLUMNS[2], order);
	}

	@Override
	public String getKeyColumn() {
		return COLUMNS[0];
	}


	@Override
	public Object getKeyValue() {
		return values.get(COLUMNS[0]);
	}

	@Override
	public ContentValues getValues() {
		// Returns the live map, so a caller's changes alter this row.
		return values;
	}

	@Override
	public void setId(long id) {
		// no id in the table
	}
}
