/*
 * Stores past searches in the YT_SEARCH_HIST full-text table and looks them up. recordSearch saves
 * each search with the current time, and searchHistory returns the newest entries that begin with
 * what was typed.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchHistoryTable extends DbTable {

	@Override
	public List select(String selection, String[] selectionArgs) {
		return selectHistory(selection, selectionArgs);
	}

	protected SearchHistoryTable(CacheHelper helper) {
		super(helper);
	}

	public static SearchHistoryTable getInstance(Context context) {
		return new SearchHistoryTable(CacheHelper.getInstance(context));
	}


	public ArrayList selectHistory(String selection, String[] selectionArgs) {
		SQLiteDatabase db = getHelper().getReadableDatabase();

		ArrayList result = new ArrayList();
		Cursor c = db.query(getTableName(), SearchHistoryRow.COLUMNS, selection, selectionArgs, null, null, null);
		if (c.moveToFirst()) {
			do {
				// SEARCH and LAST_USE are read by index; the _id is not carried into the row.
				SearchHistoryRow row = new SearchHistoryRow(c.getString(1), c.getLong(2));
				result.add(row);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return result;
	}

	public String getTableName() {
		return "YT_SEARCH_HIST";
	}

	@Override
	public String[] getColumns() {
		return SearchHistoryRow.COLUMNS;
	}

	/**
	 * Prefix match: a key of "ab" becomes the phrase "ab*", its quotes dropped, so that MATCH
	 * reads what was typed as text. Returns at most 5 rows, newest LAST_USE first.
	 * The caller must close the cursor.
	 */
	public Cursor searchHistory(CharSequence key) {
		SQLiteDatabase db = getHelper().getReadableDatabase();
		// Returns only the _id and SEARCH columns.
		return db.rawQuery("SELECT "+
				SearchHistoryRow.COLUMNS[0] +","+ SearchHistoryRow.COLUMNS[1] +
				" FROM YT_SEARCH_HIST"+
				" WHERE YT_SEARCH_HIST MATCH ? "+
				"ORDER BY "+ SearchHistoryRow.COLUMNS[2] +" DESC "+
				"LIMIT 5" ,
				new String[] { "\"" + String.valueOf(key).replace('"', ' ') + "*\""});
	}

	public void recordSearch(String search) {
		// A null search is ignored and nothing is written.
		if (search!=null) {
			// Trimming and lowercasing make " Cats " and "cats" the same entry, "cats".
			search = search.trim().toLowerCase(Locale.getDefault());
			// The time 0 serves only as a lookup probe; the real time is set below before anything
			// is written.
			SearchHistoryRow row = new SearchHistoryRow(search, 0);
			SearchHistoryRow searchHistory = (SearchHistoryRow) findOne(row);
			if (searchHistory!=null) {
				searchHistory.values.put(SearchHistoryRow.COLUMNS[1], search);
				searchHistory.values.put(SearchHistoryRow.COLUMNS[2], System.currentTimeMillis());
				// The update matches on SEARCH and refreshes LAST_USE, so the entry ranks first in
				// searchHistory.
				update(searchHistory);
			} else {
				row.values.put(SearchHistoryRow.COLUMNS[2], System.currentTimeMillis());
				row.values.put(SearchHistoryRow.COLUMNS[1], search);
				insert(row);
			}
		}
	}
}
