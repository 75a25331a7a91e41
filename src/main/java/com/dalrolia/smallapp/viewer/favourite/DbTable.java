/*
 * Base for the table classes. Subclasses supply the table name, the columns and a select that
 * turns rows into objects; this class runs insert, update, delete and key lookups from a DbRow's
 * key column and values. Each write opens the writable database and closes it before returning.
 */
package com.dalrolia.smallapp.viewer.favourite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class DbTable {

	private CacheHelper helper;


	public DbTable(CacheHelper helper) {
		this.helper = helper;
	}

	protected CacheHelper getHelper() {
		return helper;
	}

	public void insert(DbRow row) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The new rowid, or -1 when the insert fails, is handed to the row; every row class shown
		// ignores it.
		long id = db.insert(getTableName(), null, row.getValues());
		row.setId(id);
		db.close();
	}

	public void update(DbRow row) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Matches rows whose key column equals the string form of the key value, so only one row
		// changes when the key is unique.
		db.update(getTableName(), row.getValues(), row.getKeyColumn() + "= ?", new String[] { row.getKeyValue().toString() });
		db.close();
	}

	public void delete(DbRow row) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(getTableName(), row.getKeyColumn() + "= ?", new String[] { row.getKeyValue().toString() });
		db.close();
	}
	
	/**
	 * The database stays open here; the caller owns the returned cursor and must close it.
	 */
	public Cursor queryCursor(String selection, String[] selArgs, String sortOrder) {
		SQLiteDatabase db = getHelper().getReadableDatabase();
		return db.query(getTableName(), getColumns(), selection, selArgs, null, null, sortOrder);
	}

	public abstract List select(String selection, String[] selectionArgs);
	
	public abstract String getTableName();
	public abstract String[] getColumns();
	
	//=========================================================================
	// utility
	//=========================================================================
	

	public Object findOne(DbRow row) {
		// Looks up by the row's key alone and returns the first match, or null when there is none.
		List rows = select(row.getKeyColumn() +"=?", new String[] { row.getKeyValue().toString() });
		return rows.size()>=1 ? rows.get(0) : null;
	}

}
