/*
 * Holds a container and a label, plus whether the image exceeds ItemLoader's size limit, as built
 * by ItemLoader.
 */
package com.dalrolia.smallapp.viewer.adapter.media;

import android.view.ViewGroup;

public class ViewGroupItem {

    public ViewGroup container;
    public String label;
    public boolean oversized;

    public ViewGroupItem(ViewGroup container, String label, boolean oversized) {
        this.label = label;
        this.oversized = oversized;
        this.container = container;
    }
}
