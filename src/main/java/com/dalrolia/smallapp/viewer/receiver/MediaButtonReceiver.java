package com.dalrolia.smallapp.viewer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Hands the media keys from the notification and the media session to the viewers' local
 * receivers.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && event != null) {
            Intent local = new Intent(Intent.ACTION_MEDIA_BUTTON);
            local.putExtra(Intent.EXTRA_KEY_EVENT, event);
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);
        }
    }
}
