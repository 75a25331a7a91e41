/*
 * Opens the app's SQLite database at schema version 4 and creates its tables from the row classes'
 * SCHEMA maps: FAV_ITEMS and FILE_CACHE as plain tables, and YT_SEARCH_HIST as an FTS3 full-text
 * table. Each table class gets its own helper from getInstance and opens and closes the database
 * on every call.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class CacheHelper extends SQLiteOpenHelper {


	protected CacheHelper(Context context) {
		super(context, "hansipmediadb", null, 4);
	}


	/**
	 * Builds a new helper on every call instead of sharing one instance.
	 */
	public static CacheHelper getInstance(Context context) {
		return new CacheHelper(context);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void onCreate(SQLiteDatabase db) {
		try {
			// ArrayMap iterates in key-hash order, not insertion order, so neither the tables nor
			// their columns are created in the order written here.
			ArrayMap<String, String>	tables	= new ArrayMap<String, String>();
			tables.put("FAV_ITEMS", buildColumns(FavoriteRow.SCHEMA, true));
			tables.put("FILE_CACHE", buildColumns(FileCacheRow.SCHEMA, true));
			for (Map.Entry<String, String> table : tables.entrySet()) {
				// With IF NOT EXISTS, a repeat run leaves existing tables and their data
				// untouched.
				db.execSQL("CREATE TABLE IF NOT EXISTS "+ table.getKey() +"("+ table.getValue() +")");
			}
			// The FTS3 table gets column names only, with no types or constraints.
			db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS YT_SEARCH_HIST USING fts3("+ buildColumns(SearchHistoryRow.SCHEMA, false) +")");
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	private String buildColumns(ArrayMap<String, String> schema, boolean addDataType) {
		StringBuilder columns = new StringBuilder();
		for (Map.Entry<String, String> col : schema.entrySet()) {
			columns.append(col.getKey());
			if (addDataType) {
				columns.append(" ").append(col.getValue());
			}
			columns.append(",");
		}
		// Removes the trailing comma, so the result looks like "URI STRING PRIMARY KEY NOT
		// NULL,FILE STRING", with columns in the map's order.
		columns.deleteCharAt(columns.lastIndexOf(","));
		return columns.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Re-running onCreate only adds missing tables; existing tables keep their old columns.
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Treats a downgrade like an upgrade, so the base class's default, which fails on a
		// downgrade, never runs.
		onUpgrade(db, oldVersion, newVersion);
	}

}
