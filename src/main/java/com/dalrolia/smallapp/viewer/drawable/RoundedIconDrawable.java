/*
 * ImageTransition variant that shows its image with rounded corners: transformDrawable flattens
 * the drawable to a bitmap and wraps it in a RoundedBitmapDrawable.
 */
package com.dalrolia.smallapp.viewer.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.dalrolia.anim.ImageTransition;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.BitmapHelper;

public class RoundedIconDrawable extends ImageTransition
{
    public RoundedIconDrawable(Context context, ImageView imageView, long itemId, Bitmap bitmap)
    {
        super(context, imageView, itemId, bitmap);
    }

    @Override
    public Drawable transformDrawable(Drawable drawable)
    {
        Bitmap bm = BitmapHelper.drawableToBitmap(drawable);
        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), bm);
        // The corner radius is a dimension resource converted to whole pixels, so it scales with
        // screen density.
        roundDrawable.setCornerRadius(getContext().getResources().getDimensionPixelSize(R.dimen.minimized_corner_radius));
        return roundDrawable;
    }
}
