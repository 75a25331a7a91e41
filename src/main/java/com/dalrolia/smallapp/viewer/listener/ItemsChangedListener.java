/*
 * Declares a single no-argument callback, onItemsChanged, for announcing that a set of items
 * changed.
 */
package com.dalrolia.smallapp.viewer.listener;

public interface ItemsChangedListener {
    public void onItemsChanged();
}
