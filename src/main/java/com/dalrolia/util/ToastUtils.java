package com.dalrolia.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short or long toast from a string resource or a text.
 */
public class ToastUtils {

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getResources().getText(resId), duration);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
