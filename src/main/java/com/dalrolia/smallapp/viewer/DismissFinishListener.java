/*
 * Finishes the owning DialogActivity when its dialog is dismissed, so closing the dialog by any
 * means also closes the activity.
 */
package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnDismissListener {
    final DialogActivity activity;

    DismissFinishListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
};
