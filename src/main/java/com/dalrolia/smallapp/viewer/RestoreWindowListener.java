package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Sends RESTORE_WINDOW carrying the title and content resource ids and the result class under
 * "AET", "AEC" and "DRP", then finishes the dialog activity.
 */
class RestoreWindowListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;
    private final int titleResId;
    private final int contentResId;
    private final Class resultClass;

    RestoreWindowListener(DialogActivity activity, int titleResId, int contentResId, Class c) {
        this.activity = activity;
        this.titleResId = titleResId;
        this.contentResId = contentResId;
        this.resultClass = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent("com.dalrolia.smallapp.viewer.RESTORE_WINDOW");
        result.putExtra("AET", titleResId);
        result.putExtra("AEC", contentResId);
        result.putExtra("DRP", resultClass);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(result);

        activity.finish();
    }
};
