/*
 * Stand-in for the recycling pager adapter base of a library whose artifact no registry serves;
 * written from the app's callers. Subclasses give the item for a position (getItem), build or
 * rebind a page view for an item, reusing a recycled view when one is passed (getView), and may
 * release a page view when it leaves the pager (releaseView). Removed page views are kept in a
 * small bin and handed back for new pages.
 */
package com.b.a;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ArrayDeque<View> recycled = new ArrayDeque<View>();

    // Spare page views kept for reuse; a pager rarely drops more than this many pages at once.
    private static final int BIN_SIZE = 3;

    /** The item shown at the given position. */
    public abstract Object getItem(int position);

    /** Builds the page view for item, or rebinds convertView when it is not null. */
    protected abstract View getView(Object item, View convertView, ViewGroup container);

    /** Called when a page view leaves the pager, before it goes into the recycle bin. */
    protected void releaseView(View view, Object item) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = getItem(position);
        View view = getView(item, recycled.poll(), container);
        container.addView(view);
        return new Page(view, item);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Page page = (Page) object;
        container.removeView(page.view);
        releaseView(page.view, page.item);
        if (recycled.size() < BIN_SIZE) {
            recycled.add(page.view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof Page && ((Page) object).view == view;
    }

    private static final class Page {
        final View view;
        final Object item;

        Page(View view, Object item) {
            this.view = view;
            this.item = item;
        }
    }
}
