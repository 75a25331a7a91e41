/*
 * Content observer registered by MediaLoadListener on each new media cursor, using the viewer's
 * handler. It accepts self notifications, but onChange does nothing, so media changes trigger no
 * reload through it.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.database.ContentObserver;
import android.os.Handler;

class MediaChangeObserver extends ContentObserver {
    final MediaLoadListener listener;

    MediaChangeObserver(MediaLoadListener medialoadlistener, Handler handler) {
        super(handler);
        listener = medialoadlistener;
    }

    /* (non-Javadoc)
     * @see android.database.ContentObserver#deliverSelfNotifications()
     */
    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    /* (non-Javadoc)
     * @see android.database.ContentObserver#onChange(boolean)
     */
    @Override
    public void onChange(boolean selfChange) {
        // Changes are ignored here
    }
}
