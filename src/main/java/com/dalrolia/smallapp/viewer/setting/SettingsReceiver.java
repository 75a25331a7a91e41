package com.dalrolia.smallapp.viewer.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the settings screen when a purchase or a viewer's pin button changes a setting.
 */
class SettingsReceiver extends BroadcastReceiver {

    final ViewerSettingActivity activity;

    SettingsReceiver(ViewerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("refdon".equals(action)) {
            activity.refreshDonation();
        } else {
            // "ref_pin_img" refreshes the "pin_img" checkbox, and so on.
            activity.refreshPin(action.substring(4));
        }
    }
}
