/*
 * Runnable that hands the storage-read permission request to ViewerSettingActivity and then closes
 * the viewer.
 */
package com.dalrolia.smallapp.viewer.video;

import android.Manifest;
import android.content.Intent;

import com.dalrolia.smallapp.viewer.setting.ViewerSettingActivity;

class PermissionRequestTask implements Runnable {
    final VideoViewer viewer;
    PermissionRequestTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        Intent intent = new Intent(viewer.getApplicationContext(), ViewerSettingActivity.class);

        // SINGLE_TOP reuses a settings activity already at the top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("PERMISSION_REQUEST",
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The viewer's runtime class is passed, so a subclass such as DualVideoViewer is named as
        // the source.
        intent.putExtra("PERMISSION_REQUEST_SOURCE", viewer.getClass());

        viewer.startActivity(intent);
        // The viewer finishes right after the launch, so it does not stay behind the settings
        // screen.
        viewer.finish();
    }
}
