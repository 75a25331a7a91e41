package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Sends RESTORE_WINDOW carrying the event time, code and result class under "AET", "AEC" and
 * "DRP", then finishes the dialog activity.
 */
class RestoreWindowListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final int eventTime;
    private final int eventCode;
    private final Class resultClass;

    RestoreWindowListener(DialogActivity activity, int time, int code, Class c) {
        this.activity = activity;
        this.eventTime = time;
        this.eventCode = code;
        this.resultClass = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent("com.dalrolia.smallapp.viewer.RESTORE_WINDOW");
        result.putExtra("AET", eventTime);
        result.putExtra("AEC", eventCode);
        result.putExtra("DRP", resultClass);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

        activity.finish();
    }
};
