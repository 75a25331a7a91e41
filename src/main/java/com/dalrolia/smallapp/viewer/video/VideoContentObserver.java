/*
 * A content observer that MediaLoadListener registers on each loaded cursor, delivering on the
 * viewer's handler. It accepts self notifications, and its onChange takes no action.
 */
package com.dalrolia.smallapp.viewer.video;

import android.database.ContentObserver;
import android.os.Handler;

class VideoContentObserver extends ContentObserver {

    final MediaLoadListener owner;

    VideoContentObserver(MediaLoadListener cll, Handler handler) {
        super(handler);
        owner = cll;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes this observer's own process makes are delivered too.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
    }
}
