/*
 * Presents a list of MediaInfo records through the Cursor interface so that code written against
 * MediaStore columns can read them. Both index lookups map MediaStore column names to fixed
 * indices 1 to 7, and the typed getters switch on those same numbers to pick a field of the
 * current item, so all of these switches must change together. The observer, notification and
 * extras setters do nothing, and getExtras always reports the flag customdirect.
 */
package com.dalrolia.smallapp.viewer.adapter.cursor;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dalrolia.cursor.ArrayCursor;
import com.dalrolia.util.Logger;

import java.util.ArrayList;

public class MediaCursor extends ArrayCursor {

    public MediaCursor(ArrayList alist){
        super(alist);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Indices by field are 1 width, 2 height, 3 dateModified, 4 size, 5 duration, 6 uniqueId
        // and 7 path. For example, DATA gives 7, which getString answers with the item's path; any
        // other name returns -1.
        switch(columnName){
            case MediaStore.MediaColumns.DATA: return 7;
            case MediaStore.Images.ImageColumns._ID: return 6;
            case MediaStore.MediaColumns.SIZE: return 4;
            case MediaStore.Images.ImageColumns.DATE_MODIFIED: return 3;
            case MediaStore.Images.ImageColumns.WIDTH: return 1;
            case MediaStore.Images.ImageColumns.HEIGHT: return 2;
            case MediaStore.Video.VideoColumns.DURATION: return 5;

        }

        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException {
        // Uses the same table as getColumnIndex, but an unknown name throws an exception without a
        // message instead of returning -1.
        switch(columnName){
            case MediaStore.MediaColumns.DATA: return 7;
            case MediaStore.Images.ImageColumns._ID: return 6;
            case MediaStore.MediaColumns.SIZE: return 4;
            case MediaStore.Images.ImageColumns.DATE_MODIFIED: return 3;
            case MediaStore.Images.ImageColumns.WIDTH: return 1;
            case MediaStore.Images.ImageColumns.HEIGHT: return 2;
            case MediaStore.Video.VideoColumns.DURATION: return 5;

        }

        throw new IllegalArgumentException();
    }

    @Override
    public String getColumnName(int columnIndex) {
            return null;
    }

    @Override
    public String[] getColumnNames() {
        return null;
    }

    @Override
    public int getColumnCount() {
        return 7;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        // Ignores columnIndex and returns the current item's toString text, encoded in the
        // platform default charset, or null when there is no current item.
        if(getItem() != null)
            return ((MediaInfo)getItem()).toString().getBytes();
        else return null;
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

    }

    @Override
    public String getString(int columnIndex) {
        MediaInfo item = (MediaInfo)getItem();
        if(item == null)
            return null;

        switch(columnIndex){
            case 7: return item.path;
        }

        return null;
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public int getInt(int columnIndex) {
        MediaInfo item = (MediaInfo)getItem();
        if(item == null)
            return 0;

        // Index 1 gives width and 2 gives height; any other index, or no current item, gives 0,
        // which callers can't tell apart from a real zero.
        switch(columnIndex){
            case 1: return item.width;
            case 2: return item.height;
        }

        return 0;
    }

    @Override
    public long getLong(int columnIndex) {
        MediaInfo item = (MediaInfo)getItem();
        if(item == null)
            return 0;

        // Index 3 is the modification time in seconds, 4 the file size in bytes, 5 the duration in
        // milliseconds (logged on each read) and 6 the per-instance id; anything else gives 0.
        switch(columnIndex) {
            case 3: return item.dateModified;
            case 4: return item.size;
            case 5: Logger.debug("duration" + item.duration); return item.duration;
            case 6: return item.uniqueId;
        }

        return 0;
    }

    @Override
    public float getFloat(int columnIndex) {
        return 0;
    }

    @Override
    public double getDouble(int columnIndex) {
        return 0;
    }

    @Override
    public int getType(int columnIndex) {
        return 0;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return false;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void registerContentObserver(ContentObserver observer) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public void setExtras(Bundle extras) {

    }

    @Override
    public Bundle getExtras() {
        // A new bundle is built on each call and setExtras discards its argument, so customdirect
        // true is the only extra callers ever see.
        Bundle bundle = new Bundle();
        bundle.putBoolean("customdirect", true);
        return bundle;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    public Uri getCurrentUri() {
        // Returns the uri as given to MediaInfo.fromUri, which for a content uri is the content
        // uri itself rather than the resolved file.
        MediaInfo item = (MediaInfo)getItem();
        if (item == null){
            return null;
        }
        return item.uri;
    }
}
