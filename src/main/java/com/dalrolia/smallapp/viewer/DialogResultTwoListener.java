/*
 * Dialog button handler for choice 2: it broadcasts DIALOG_RESULT in-process through
 * LocalBroadcastManager, with DIALOG_RES set to 2 plus the stored class and two resource ids, then
 * finishes the DialogActivity it was built with.
 */
package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;
import android.content.Intent;

class DialogResultTwoListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final int titleResId;
    private final int contentResId;
    private final Class resultClass;

    /**
     * Unlike the One and Three listeners, this constructor takes the class as its last argument.
     */
    DialogResultTwoListener(DialogActivity activity, int titleResId, int contentResId, Class c) {
        this.activity = activity;
        this.titleResId = titleResId;
        this.contentResId = contentResId;
        this.resultClass = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
        result.putExtra("DIALOG_RES", 2);
        result.putExtra("AET", titleResId);
        result.putExtra("AEC", contentResId);
        result.putExtra("DRP", resultClass);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

        activity.finish();
    }
};
