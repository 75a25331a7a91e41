/*
 * Dialog button handler for choice 1: it broadcasts DIALOG_RESULT in-process through
 * LocalBroadcastManager, with DIALOG_RES set to 1 plus the stored class and two resource ids, then
 * finishes the DialogActivity it was built with.
 */
package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;
import android.content.Intent;

class DialogResultOneListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final Class resultClass;
    private final int titleResId;
    private final int contentResId;

    DialogResultOneListener(DialogActivity activity, Class rc, int titleResId, int contentResId) {
        this.activity = activity;
        this.resultClass = rc;
        this.titleResId = titleResId;
        this.contentResId = contentResId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent("com.dalrolia.smallapp.DIALOG_RESULT");
        // The value 1 is what tells a receiver that this listener fired; the Two and Three
        // listeners differ mainly in this number.
        result.putExtra("DIALOG_RES", 1);
        result.putExtra("DRP", resultClass);
        result.putExtra("AET", titleResId);
        result.putExtra("AEC", contentResId);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

        activity.finish();
    }
}
