package com.dalrolia.view.spinner.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter of folder items: the selected item shows its label, the drop-down list its
 * drop-down label in the given layout (a TextView, or a layout with android.R.id.text1).
 */
public class FolderListAdapter extends ArrayAdapter<FolderItem> {

    public FolderListAdapter(Context context, List<FolderItem> items, int dropDownLayout) {
        super(context, android.R.layout.simple_spinner_item, android.R.id.text1, items);
        setDropDownViewResource(dropDownLayout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).label);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).dropDownLabel);
        return view;
    }
}
