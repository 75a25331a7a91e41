/*
 * Per-cell cache stored as the view's tag by newView, holding the cell's child views and the row
 * it is bound to.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.smallapp.viewer.adapter.loader.TimedTask;

import java.lang.ref.WeakReference;

public class ViewHolder
{
    /**
     * Row id last bound to this cell; IconPostTask compares it with the load task's id before
     * showing a bitmap.
     */
    public long itemId;
    public ImageView icon;
    public TextView nameView;
    public TextView sizeView;
    public TextView dateView;
    /**
     * Weak references, so a finished task or transition can be collected; a null get() lets a new
     * load start.
     */
    public WeakReference<ImageTransition> iconTransition;
    public WeakReference<TimedTask> loadTask;
    public View separatorView;

    public ViewHolder()
    {
        this.iconTransition = null;
        this.loadTask = null;
        this.nameView = null;
        this.sizeView = null;
        this.dateView = null;
        this.separatorView = null;
    }
}
