/*
 * Base class for small-app windows that turns the window's focus and state callbacks into
 * overridable hooks and answers size, lock and minimized queries about the current window.
 * onCreate must run first. It records the locale display name, creates a main-looper handler and a
 * low-priority background HandlerThread, and posts a RemoteInitTask built with this object to that
 * thread. It also registers this object as the window's focus and state listener. The post and
 * remove helpers rely on those handlers, restoreWindow reuses the state recorded by
 * onWindowStateChanged, and onDestroy stops the background thread.
 */
package com.dalrolia.smallapp;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.dalrolia.ResDrawable;
import com.dalrolia.ResId;
import com.dalrolia.util.Logger;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallAppWindow.Attributes;
import com.sony.smallapp.SmallAppWindow.OnWindowFocusChangeListener;
import com.sony.smallapp.SmallAppWindow.OnWindowStateChangeListener;
import com.sony.smallapp.SmallAppWindow.WindowState;
import com.sony.smallapp.SmallApplication;

import java.util.Locale;

public abstract class SmallAppBase extends SmallApplication implements
        View.OnKeyListener, OnWindowFocusChangeListener,
        OnWindowStateChangeListener {

    /**
     * Created and started in onCreate; quit and cleared in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Runs tasks on handlerThread's looper; null until onCreate.
     */
    private Handler backgroundHandler = null;
    /**
     * While set, focus losses are not forwarded, and the next focus gain clears it before calling
     * onFocusGained.
     */
    private boolean restoreRequested = false;
    /**
     * Last state passed to onWindowStateChanged, including MINIMIZED; null before the first
     * change.
     */
    private WindowState windowState;
    /**
     * Compared by onSmallAppConfigurationChanged to detect a locale change.
     */
    private String localeName = null;
    /**
     * Container painted by setMinimizedBackgroundColor; set at most once, by setMinimizedView, and
     * only when findAncestorView finds a view.
     */
    private View minimizedView = null;

    /**
     * Mirrors the last value passed to onWindowFocusChanged; false before the first call.
     */
    private boolean windowFocused;

    /**
     * Bound to the main looper in onCreate; null before that.
     */
    private Handler uiHandler = null;

    // On older SDK levels, returns the view three parent levels above the given one, or null.
    protected static View findAncestorView(View view) {
        if (SdkInfo.VERSION.API_LEVEL <= 2) {
            View current = view;
            int layerLevel = 3;
            int i = 0;
            // Each pass climbs one parent; a null or non-View parent ends the walk early, leaving
            // i below 3 so null is returned.
            for (i = 0; i < layerLevel; i++) {
                ViewParent currentParent = current.getParent();
                if (currentParent instanceof View) {
                    current = (View) currentParent;
                } else {
                    break;
                }
            }
            if (i == layerLevel && current != null)
                return current;
        }
        return null;
    }

    /**
     * Each view becomes focusable, also in touch mode, so it can receive key events, which go to
     * onKey; a null or empty argument does nothing.
     */
    public void enableKeyListening(View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.setOnKeyListener(this);
            }
        }
    }

    protected Handler getUiHandler() {
        return uiHandler;
    }

    public Handler getHandler() {
        return uiHandler;
    }

    public boolean isWindowFocused() {
        return windowFocused;
    }

    /**
     * False when there is no window.
     */
    public boolean isMinimized() {
        boolean ret = false;
        SmallAppWindow window = getWindow();
        if (window != null) {
            ret = (window.getWindowState() == WindowState.MINIMIZED);
        }
        return ret;
    }

    public boolean isRestoreRequested() {
        return restoreRequested;
    }

    // In the fitted state the display size is used instead of the window attributes.
    public boolean isShortWindow() {
        boolean ret = false;
        SmallAppWindow window = getWindow();
        if (window != null) {
            Attributes attrs = window.getAttributes();
            int defaultMiniMinSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            // The threshold is four app-icon sizes, so a 48 px icon gives 192 px and any height up
            // to 192 px counts as short.
            int defaultMiniMaxSize = defaultMiniMinSize * 4;

            int heightSize = attrs.height;
            if (window.getWindowState() == WindowState.FITTED) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                heightSize = metrics.heightPixels;
            }

            ret = (heightSize <= defaultMiniMaxSize);
        }
        return ret;
    }

    public boolean isNarrowWindow() {
        boolean ret = false;
        SmallAppWindow window = getWindow();
        if (window != null) {
            Attributes attrs = window.getAttributes();
            int defaultMiniMinSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            // The threshold is six icon sizes, so a 48 px icon gives 288 px.
            int defaultMiniMaxSize = defaultMiniMinSize * 6;

            int widthSize = attrs.width;
            if (window.getWindowState() == WindowState.FITTED) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                widthSize = metrics.widthPixels;
            }

            ret = (widthSize <= defaultMiniMaxSize);
        }
        return ret;
    }

    public boolean isWindowLocked() {
        // Starts true, so a missing window counts as locked; otherwise it is locked only when the
        // lowest flag bit is set.
        boolean ret = true;
        SmallAppWindow window = getWindow();
        if (window != null) {
            Attributes attr = window.getAttributes();
            if ((attr.flags & 1) != 1) {
                ret = false;
            }
        }
        return ret;
    }

    public void minimize() {
        SmallAppWindow window = getWindow();
        if (window != null) {
            window.setWindowState(WindowState.MINIMIZED);
        }
    }

    /**
     * Hook called by onKey when the back key is released; returning true consumes the event, while
     * the default false lets it pass on.
     */
    public boolean onBackKey(View v) {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sony.smallapp.SmallApplication#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Saved so later configuration changes can be compared against it.
        localeName = Locale.getDefault().getDisplayName();
        uiHandler = new Handler(Looper.getMainLooper());
        handlerThread = new HandlerThread("RemoteThread");
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        // start() must come first, because getLooper returns null for a thread that has not
        // started.
        backgroundHandler = new Handler(handlerThread.getLooper());
        backgroundHandler.post(new RemoteInitTask(this));
        SmallAppWindow window = getWindow();
        // When no window exists at this point, this class registers no listeners, so the focus and
        // state hooks are not called.
        if (window != null) {
            window.setOnWindowFocusChangeListener(this);
            window.setOnWindowStateChangeListener(this);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sony.smallapp.SmallApplication#onDestroy()
     */
    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // quitSafely, available from API 18, lets messages that are already due finish; older
            // devices fall back to quit, which drops all pending messages.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the back key is forwarded, so one tap calls onBackKey once; other
        // keys are not consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
            return onBackKey(v);
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.sony.smallapp.SmallApplication#onSmallAppConfigurationChanged(android
     * .content.res.Configuration)
     */
    public boolean onSmallAppConfigurationChanged(Configuration newConfiguration) {
        // Returns true when the locale display name is unchanged; on a change it logs and stores
        // the new name and returns false.
        boolean handled = true;
        String name = newConfiguration.locale.getDisplayName();
        if (!name.equals(localeName)) {
            Logger.log("Locale has been changed to: " + name);
            localeName = name;
            handled = false;
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sony.smallapp.SmallApplication#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sony.smallapp.SmallApplication#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    public void onFocusLost() {

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.log("SMAPP: onWindowFocusChanged " + hasFocus);
        windowFocused = hasFocus;
        // With no restore pending, a gain calls onFocusGained and a loss calls onFocusLost unless
        // minimized; with a restore pending, losses are ignored and the first gain clears the flag
        // and calls onFocusGained.
        if (!restoreRequested) {
            if (hasFocus) {
                onFocusGained();
            } else if (!isMinimized()) {
                onFocusLost();
            }
        } else {
            if (hasFocus) {
                restoreRequested = false;
                onFocusGained();
            }
        }
    }

    public void onFocusGained() {

    }

    /**
     * Given true when the window enters FITTED and false when it enters NORMAL from a state other
     * than MINIMIZED.
     */
    public void onFitModeChanged(boolean isFitMode) {

    }

    public void onMinimized() {

    }

    public void onRestored() {

    }

    public void onWindowStateChanged(WindowState newState) {
        if (newState == WindowState.MINIMIZED) {
            onMinimized();
        } else {
            // Coming out of MINIMIZED, onRestored runs first; a move to FITTED then also reports
            // fit mode, but a move to NORMAL does not call onFitModeChanged(false).
            if (windowState == WindowState.MINIMIZED) {
                onRestored();
                if (newState == WindowState.FITTED) {
                    onFitModeChanged(true);
                }
            } else {
                if (newState == WindowState.FITTED) {
                    onFitModeChanged(true);
                } else if (newState == WindowState.NORMAL) {
                    onFitModeChanged(false);
                }
            }
        }
        // Stored after the hooks run, so the next call compares against this state.
        windowState = newState;
    }

    /**
     * backgroundHandler is null until onCreate, so this and postToBackground must not be called
     * earlier.
     */
    public void removeBackgroundCallbacks(Runnable task) {
        backgroundHandler.removeCallbacks(task);
    }

    public void removeUiCallbacks(Runnable task) {
        uiHandler.removeCallbacks(task);
    }

    public void restoreWindow() {
        SmallAppWindow window = getWindow();
        if (window != null) {
            // A null or MINIMIZED state becomes NORMAL; because minimizing records MINIMIZED, a
            // window minimized from FITTED is restored as NORMAL.
            window.setWindowState(windowState == null || windowState == WindowState.MINIMIZED ? WindowState.NORMAL
                    : windowState);
        }
    }

    public void postToBackground(Runnable action) {
        // Removing first replaces a still-queued run of the same Runnable instance, so at most one
        // copy is pending on this handler.
        backgroundHandler.removeCallbacks(action);
        backgroundHandler.post(action);
    }

    public void postToUi(Runnable action) {
        // Same replacement rule as postToBackground, on the main thread.
        uiHandler.removeCallbacks(action);
        uiHandler.post(action);
    }

    public void postToUiDelayed(Runnable action, int delayMillis) {
        // Reposting restarts the delay; for example, calling this again after 300 ms of a 500 ms
        // delay runs the action 500 ms after the second call.
        uiHandler.removeCallbacks(action);
        uiHandler.postDelayed(action, delayMillis);
    }

    // Tints the background of the minimized view's container.
    @SuppressLint("NewApi")
    public void setMinimizedBackgroundColor(int color) {
        // Does nothing until a minimized container has been found.
        if (minimizedView != null) {
            Drawable drawable = getResources().getDrawable(
                    ResDrawable.smallapp_bg_drawable);
            // With a layered drawable, only the background_base layer, expected to be a
            // GradientDrawable, is recolored and the whole drawable is applied; otherwise the view
            // gets a flat color.
            if (drawable instanceof LayerDrawable) {
                GradientDrawable drawable2 = (GradientDrawable) ((LayerDrawable) drawable)
                        .findDrawableByLayerId(ResId.background_base);
                drawable2.setColor(color);
                // setBackground exists from API 16; older devices use setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    minimizedView.setBackground(drawable);
                } else {
                    minimizedView.setBackgroundDrawable(drawable);
                }
            }
            else {
                minimizedView.setBackgroundColor(color);
            }
        }
    }

    @Override
    public void setMinimizedView(int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (inflater != null) {
            // Inflated with no parent and routed through the View overload, so the container
            // lookup also runs; the superclass is used only when no inflater is returned.
            setMinimizedView(inflater.inflate(layoutResID, null));
        } else {
            super.setMinimizedView(layoutResID);
        }
    }

    @Override
    public void setMinimizedView(View view) {
        super.setMinimizedView(view);
        // Only the first container found is kept; later views do not replace it, and on levels
        // where findAncestorView returns null it stays null.
        if (minimizedView == null) {
            minimizedView = findAncestorView(view);
        }
    }

    public void setRestoreRequested(boolean restoreRequested) {
        this.restoreRequested = restoreRequested;
    }

}
