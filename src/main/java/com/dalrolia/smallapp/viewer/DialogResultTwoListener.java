package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Sends DIALOG_RESULT with "DIALOG_RES" 2 plus the event data, then finishes. The three
 * DialogResult listeners differ only in this value.
 */
class DialogResultTwoListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final int eventTime;
    private final int eventCode;
    private final Class resultClass;

    DialogResultTwoListener(DialogActivity activity, int time, int code, Class c) {
        this.activity = activity;
        this.eventTime = time;
        this.eventCode = code;
        this.resultClass = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
        result.putExtra("DIALOG_RES", 2);
        result.putExtra("AET", eventTime);
        result.putExtra("AEC", eventCode);
        result.putExtra("DRP", resultClass);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

        activity.finish();
    }
};
