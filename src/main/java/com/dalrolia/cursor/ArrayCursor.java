package com.dalrolia.cursor;

import android.database.AbstractCursor;

import java.util.ArrayList;

/**
 * A cursor over the items of a list: subclasses read the columns from getItem(), the item at the
 * cursor's position. Items can be moved within the list.
 */
public abstract class ArrayCursor extends AbstractCursor {
    private final ArrayList items;

    public ArrayCursor(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The item at the cursor's position, or null before the first or after the last row.
     */
    public Object getItem() {
        int position = getPosition();
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @SuppressWarnings("unchecked")
    public void moveItem(int fromPosition, int toPosition) {
        items.add(toPosition, items.remove(fromPosition));
    }
}
