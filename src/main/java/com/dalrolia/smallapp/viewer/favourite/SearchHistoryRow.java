/*
 * One search-history entry: the search text, which is the key, and its last-use time in
 * milliseconds.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.ContentValues;
import android.support.v4.util.ArrayMap;

public class SearchHistoryRow implements DbRow {

	/**
	 * _id is assigned by the database and is never put into values.
	 */
	public static final String[]				COLUMNS			= new String[] { "_id", "SEARCH", "LAST_USE" };

	/**
	 * Only the names reach the SQL, because the FTS3 table is created without types.
	 */
	public static final ArrayMap<String, String>	SCHEMA			= new ArrayMap<String, String>();
	static {
		SCHEMA.put(COLUMNS[0], "INTEGER PRIMARY KEY AUTOINCREMENT");
		SCHEMA.put(COLUMNS[1], "STRING UNIQUE NOT NULL");
		SCHEMA.put(COLUMNS[2], "DATETIME");
	}

	/**
	 * Package-private so SearchHistoryTable can change the text and time in place.
	 */
	final ContentValues	values	= new ContentValues();


	public SearchHistoryRow(String search, long useTime) {
		values.put(COLUMNS[1], search);
		values.put(COLUMNS[2], useTime);
	}

	@Override
	public String getKeyColumn() {
		return COLUMNS[1];
	}

	@Override
	public Object getKeyValue() {
		return values.get(COLUMNS[1]);
	}

	@Override
	public ContentValues getValues() {
		return values;
	}

	@Override
	public void setId(long id) {
		// no manual setup id in the table
	}

}
