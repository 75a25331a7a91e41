package com.dalrolia.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Puts a new image into an ImageView, cross-faded from the one it shows (start) or at once
 * (show). itemId is the row the view was bound to; a view rebound to another row cancels the
 * fade.
 */
public class ImageTransition {
    private final Context context;
    private final ImageView imageView;
    private final long itemId;
    private final Drawable drawable;
    private Drawable shown = null;

    public ImageTransition(Context context, ImageView imageView, long itemId, Bitmap bitmap) {
        this(context, imageView, itemId, new BitmapDrawable(context.getResources(), bitmap));
    }

    public ImageTransition(Context context, ImageView imageView, long itemId, Drawable drawable) {
        this.context = context;
        this.imageView = imageView;
        this.itemId = itemId;
        this.drawable = drawable;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The drawable that is finally shown; subclasses change its look here.
     */
    public Drawable transformDrawable(Drawable drawable) {
        return drawable;
    }

    public ImageTransition start() {
        shown = transformDrawable(drawable);
        Drawable from = imageView.getDrawable();
        TransitionDrawable fade = new TransitionDrawable(new Drawable[] {
                from != null ? from : new ColorDrawable(Color.TRANSPARENT), shown });
        fade.setCrossFadeEnabled(true);
        imageView.setImageDrawable(fade);
        fade.startTransition(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        return this;
    }

    public void show() {
        shown = transformDrawable(drawable);
        imageView.setImageDrawable(shown);
    }

    /**
     * Ends a running fade at once on the new image.
     */
    public void cancel() {
        if (shown != null && imageView.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) imageView.getDrawable()).getDrawable(1) == shown) {
            imageView.setImageDrawable(shown);
        }
    }

    public void cancelIfStale(long newItemId) {
        if (newItemId != itemId) {
            cancel();
        }
    }
}
