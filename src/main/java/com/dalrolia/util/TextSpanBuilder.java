package com.dalrolia.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

/**
 * A spinner label: an icon at the given bounds, the title, and an optional smaller subtitle on a
 * second line in the given colour.
 */
public class TextSpanBuilder {

    public static CharSequence buildSpannable(String title, String subtitle, int subtitleColor, Drawable icon, Rect bounds) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (icon != null) {
            icon.setBounds(bounds);
            text.append(" ");
            text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" ");
        }
        text.append(title);
        if (subtitle != null) {
            int start = text.length() + 1;
            text.append("\n").append(subtitle);
            text.setSpan(new ForegroundColorSpan(subtitleColor), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(0.8f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
