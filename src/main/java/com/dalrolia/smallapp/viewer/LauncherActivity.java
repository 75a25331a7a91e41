/*
 * Entry activity that initializes AppSettings with the application context when created, then on
 * each start opens ViewerSettingActivity and finishes itself, so it does not stay on the back
 * stack.
 */
package com.dalrolia.smallapp.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.smallapp.viewer.setting.ViewerSettingActivity;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.init(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(getApplicationContext(), ViewerSettingActivity.class);
        startActivity(intent);
        finish();
    }
}
