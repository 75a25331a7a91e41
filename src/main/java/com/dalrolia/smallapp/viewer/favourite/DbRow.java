package com.dalrolia.smallapp.viewer.favourite;

import android.content.ContentValues;

public interface DbRow {

	/**
	 * Return the key column, this key should be unique to distinguish each row.
	 */
	public String getKeyColumn();


	/**
	 * Return the key value 
	 */
	public Object getKeyValue();

	/**
	 * insert and update write exactly this map, so its keys must be column names.
	 */
	public ContentValues getValues();

	/**
	 * Receives the row id from insert, or -1 when the insert fails.
	 */
	public void setId(long id);



}
