/*
 * Button handler that only finishes the owning DialogActivity and sends no broadcast, for buttons
 * that carry no result.
 */
package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    FinishClickListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
