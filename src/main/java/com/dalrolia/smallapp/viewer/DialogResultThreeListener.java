package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Sends DIALOG_RESULT with "DIALOG_RES" 3 plus the event data, then finishes. The three
 * DialogResult listeners differ only in this value.
 */
class DialogResultThreeListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final Class resultClass;
    private final int eventTime;
    private final int eventCode;

    DialogResultThreeListener(DialogActivity activity, Class rc, int time, int code) {
        this.activity = activity;
        this.resultClass = rc;
        this.eventTime = time;
        this.eventCode = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
        result.putExtra("DIALOG_RES", 3);
        result.putExtra("DRP", resultClass);
        result.putExtra("AET", eventTime);
        result.putExtra("AEC", eventCode);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

        activity.finish();
    }
}
