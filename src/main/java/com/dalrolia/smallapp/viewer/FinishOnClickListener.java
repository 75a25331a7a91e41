/*
 * Dialog click listener that finishes the given ProxyActivity whichever button was pressed, since
 * the which argument is ignored.
 */
package com.dalrolia.smallapp.viewer;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

    final ProxyActivity activity;

    FinishOnClickListener(ProxyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
