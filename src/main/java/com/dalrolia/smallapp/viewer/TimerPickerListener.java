/*
 * Positive-button handler for an hours-and-minutes picker dialog. It reads both NumberPickers and
 * converts them to total minutes. If the total is positive, it broadcasts DIALOG_RESULT with the
 * minutes under "AEC" plus the stored title id and class, then finishes the DialogActivity. Unlike
 * the DialogResult listeners it sets no "DIALOG_RES".
 */
package com.dalrolia.smallapp.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.dalrolia.util.ToastUtils;

class TimerPickerListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final int titleResId;
    private final Class resultClass;

    TimerPickerListener(DialogActivity activity, int titleResId, Class c) {
        this.activity = activity;
        this.titleResId = titleResId;
        this.resultClass = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog must be an AlertDialog whose layout contains hour_picker and min_picker.
        NumberPicker hourNumberPicker = (NumberPicker) ((AlertDialog) dialog).findViewById(R.id.hour_picker);
        NumberPicker minNumberPicker = (NumberPicker) ((AlertDialog) dialog).findViewById(R.id.min_picker);
        // For example, 1 hour and 30 minutes gives 1 * 60 + 30 = 90.
        int minutes = (hourNumberPicker.getValue() * 60) + minNumberPicker.getValue();
        if (minutes > 0) {
            Intent result = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
            result.putExtra("AET", titleResId);
            result.putExtra("AEC", minutes);
            result.putExtra("DRP", resultClass);
            android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

            activity.finish();
        } else {
            // A zero total shows a short toast, broadcasts nothing and leaves the activity open.
            ToastUtils.showToast(activity.getApplicationContext(), 
                    R.string.timer_gt_0, 
                    Toast.LENGTH_SHORT);
        }
    }
};
