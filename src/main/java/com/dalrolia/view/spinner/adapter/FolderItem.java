package com.dalrolia.view.spinner.adapter;

/**
 * An entry of a folder spinner: its key (a folder path, or a fixed key such as "allf" or "fav"),
 * the label shown when it is selected and the label shown in the drop-down list. Items compare
 * by key, so a sorted set holds each folder once.
 */
public class FolderItem implements Comparable<FolderItem> {
    public final String key;
    public final CharSequence dropDownLabel;
    public final CharSequence label;

    public FolderItem(String key, CharSequence label) {
        this(key, label, label);
    }

    public FolderItem(String key, CharSequence dropDownLabel, CharSequence label) {
        this.key = key;
        this.dropDownLabel = dropDownLabel;
        this.label = label;
    }

    @Override
    public int compareTo(FolderItem other) {
        return String.valueOf(key).compareTo(String.valueOf(other.key));
    }

    @Override
    public String toString() {
        return String.valueOf(label);
    }
}
