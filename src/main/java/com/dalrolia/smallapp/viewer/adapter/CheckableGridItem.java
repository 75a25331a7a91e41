/*
 * Grid cell layout that shows whether it is checked by tinting itself. setChecked and toggle both
 * store the flag and call applyCheckedState, which paints the background and tints the child with
 * id pic_icon in an accent color, or sets both to transparent when unchecked.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrolia.smallapp.viewer.PlaybackService;
import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.util.ColorHelper;
import com.dalrolia.util.Logger;

public class CheckableGridItem extends RelativeLayout implements Checkable
{
    boolean checked;

    public CheckableGridItem(Context context)
    {
        super(context);
    }

    public CheckableGridItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckableGridItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        Logger.debug("Checked " + checked);
        applyCheckedState(checked);
        this.checked = checked;
    }

    /**
     * The accent defaults to the platform bright blue and is replaced by the service's accent
     * color only when the view's context is a PlaybackService.
     */
    private void applyCheckedState(boolean checked)
    {
        Context context = getContext();
        int color = ColorHelper.getColor(context.getResources(), android.R.color.holo_blue_bright);
        if (context instanceof PlaybackService)
        {
            color = ((PlaybackService) context).getAccentColor();
        }
        int backColor = checked ? color : ColorHelper.getColor(context.getResources(), android.R.color.transparent);

        setBackgroundColor(backColor);

        // The icon child is optional; without it only the background changes. A checked icon gets
        // the accent at alpha 0x80, about half opacity, so the thumbnail still shows through the
        // tint.
        ImageView icon = (ImageView) findViewById(R.id.pic_icon);
        if (icon != null)
        {
            int iconColor;
            if (checked)
            {
                iconColor = ColorHelper.applyAlpha(0x80, color);
            }
            else
            {
                iconColor = ColorHelper.getColor(context.getResources(), android.R.color.transparent);
            }
            icon.setColorFilter(iconColor);
        }
    }

    @Override
    public void toggle()
    {
        this.checked = !this.checked;
        applyCheckedState(this.checked);
    }
}
