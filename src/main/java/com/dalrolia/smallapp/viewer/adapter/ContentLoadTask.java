/*
 * Loads a page's bitmap when getView found nothing cached, then shows it and starts that page's
 * ItemLoader. decodeBitmap reads the URI from the PageTag on the image view and asks
 * ViewerApp.getBitmap for it, passing the adapter's MIME type and true. interceptBitmap sets the
 * result on the image view and registers the adapter, so the loader's completion reaches
 * onPageLoaded.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.dalrolia.smallapp.viewer.ViewerApp;
import com.dalrolia.smallapp.viewer.adapter.loader.ItemLoader;
import com.dalrolia.smallapp.viewer.favourite.FileCacheTable;
import com.dalrolia.util.Logger;
import com.ortiz.touch.TouchImageView;

class ContentLoadTask extends com.dalrolia.image.BitmapLoadTask {
    final CursorPagerAdapter pager;

    private final TouchImageView imageView;

    private final ViewerApp app;

    private final ViewGroup container;

    private final String key;

    private final boolean checkSize;

    ContentLoadTask(CursorPagerAdapter pager, Context context, View target, TouchImageView imageView, ViewerApp application, ViewGroup container, String key, boolean checkSize) {
        super(context, target);
        this.pager = pager;
        this.imageView = imageView;
        this.app = application;
        this.container = container;
        this.key = key;
        this.checkSize = checkSize;
    }

    @Override
    public Bitmap decodeBitmap(Context context, Long... dimensions) {
        FileCacheTable fc = FileCacheTable.getInstance(context.getApplicationContext());
        // The tag is read when decoding runs, not when the task is built, so it gives the URI the
        // view is bound to at that moment.
        PageTag tag = (PageTag) imageView.getTag();
        return app.getBitmap(tag.uri, pager.mimeType, true, fc);
    }

    @Override
    public boolean interceptBitmap(Bitmap bitmap, View target) {
        Logger.debug("OPS: Loading From Content Done");
        PageTag tag = (PageTag) imageView.getTag();
        ItemLoader loader = new ItemLoader(pager.context, container, tag.uri, key, checkSize);
        // Listener id 3 is the same one getView's cached-thumbnail branch uses, so both paths
        // report to onPageLoaded alike.
        loader.registerListener(3, pager);
        loader.startLoading();
        imageView.setImageBitmap(bitmap);
        return true;
    }
}
