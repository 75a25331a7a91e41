/*
 * Opens ViewerSettingActivity to request READ_EXTERNAL_STORAGE, passing this viewer's class as the
 * request source, then finishes the viewer. SINGLE_TOP reuses the settings activity when it is
 * already on top instead of stacking a second one.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Intent;

import com.dalrolia.smallapp.viewer.setting.ViewerSettingActivity;

class PermissionRequestLauncher implements Runnable {
    final PhotoViewer viewer;

    PermissionRequestLauncher(final PhotoViewer photoViewer) {
        this.viewer = photoViewer;
    }

    @Override
    public void run() {
        final Intent intent = new Intent(this.viewer.getApplicationContext(), ViewerSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("PERMISSION_REQUEST", "android.permission.READ_EXTERNAL_STORAGE");
        intent.putExtra("PERMISSION_REQUEST_SOURCE", this.viewer.getClass());
        this.viewer.startActivity(intent);
        this.viewer.finish();
    }
}
