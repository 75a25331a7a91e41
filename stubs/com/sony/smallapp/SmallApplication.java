/*
 * Stand-in for the small-app host SDK (com.sony.smallapp), which no registry serves: a small app
 * is an Android service that owns one floating window, made before onCreate and shown on the
 * first start. A later start hands it the new intent, restores the window and runs onStop and
 * onStart again. A configuration change that the app does not handle restarts it.
 */
package com.sony.smallapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SmallApplication extends Service {
    private SmallAppWindow window;
    private Intent intent;
    private boolean started = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The host inflates the small app's views with the application's theme.
        setTheme(getApplicationInfo().theme);
        window = new SmallAppWindow(this);
    }

    public SmallAppWindow getWindow() {
        return window;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public int onStartCommand(Intent newIntent, int flags, int startId) {
        if (started) {
            onStop();
            intent = newIntent;
            window.setWindowState(SmallAppWindow.WindowState.NORMAL);
            onStart();
        } else {
            intent = newIntent;
            started = true;
            onStart();
            window.show();
        }
        window.setFocused(true);
        return START_NOT_STICKY;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void finish() {
        if (started) {
            started = false;
            onStop();
            window.dismiss();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (started) {
            started = false;
            onStop();
            window.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!onSmallAppConfigurationChanged(newConfig)) {
            Intent restart = intent;
            finish();
            startService(restart);
        }
    }

    /**
     * Returns false when the app can't apply the change itself: the host restarts it then.
     */
    public boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        return true;
    }

    @Override
    public IBinder onBind(Intent bindIntent) {
        return null;
    }

    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    public void setContentView(View view) {
        window.setContentView(view);
    }

    public View findViewById(int id) {
        return window.findViewById(id);
    }

    public void setMinimizedView(int layoutResID) {
        setMinimizedView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    public void setMinimizedView(View view) {
        window.setMinimizedView(view);
    }

    public void setTitle(int titleResId) {
        setTitle(getText(titleResId));
    }

    public void setTitle(CharSequence title) {
        window.setTitle(title);
    }
}
