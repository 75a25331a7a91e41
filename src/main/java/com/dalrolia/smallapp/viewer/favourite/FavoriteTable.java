/*
 * Reads FAV_ITEMS through DbTable and turns each cursor row into a FavoriteRow; writes go through
 * the inherited insert, update and delete.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTable extends DbTable {


	@Override
	public List select(String selection, String[] selectionArgs) {
		return selectFavorites(selection, selectionArgs);
	}

	protected FavoriteTable(CacheHelper helper) {
		super(helper);
	}

	public static FavoriteTable getInstance(Context context) {
		return new FavoriteTable(CacheHelper.getInstance(context));
	}


	 
	public ArrayList selectFavorites(String selection, String[] selectionArgs) {
		SQLiteDatabase db = getHelper().getReadableDatabase();

		ArrayList result = new ArrayList();
		// Sorts by URI_ORDER, with URI breaking ties between equal orders.
		Cursor c = db.query(getTableName(), FavoriteRow.COLUMNS, selection, selectionArgs, null, null,
				FavoriteRow.COLUMNS[2] + "," + FavoriteRow.COLUMNS[0]);
		// An empty result leaves moveToFirst false and returns an empty list.
		if (c.moveToFirst()) {
			do {
				// Indexes 0 to 2 follow COLUMNS as passed to the query, not the order the table
				// was created in.
				FavoriteRow row = new FavoriteRow(Uri.parse(c.getString(0)), c.getInt(1), c.getInt(2));
				result.add(row);
			} while (c.moveToNext());
		}
		c.close();
		// The database is closed as well, so the returned rows are plain objects with no open
		// cursor behind them.
		db.close();
		return result;
	}

	public String getTableName() {
		return "FAV_ITEMS";
	}

	@Override
	public String[] getColumns() {
		return FavoriteRow.COLUMNS;
	}

}
