/*
 * Stand-in for the small-app host SDK (com.sony.smallapp), which no registry serves: the floating
 * window of a small app, an overlay added to the WindowManager. It has a title bar (the title and
 * the app's header view, shown while flag bit 0x1 is set), the content view, and the minimized
 * view shown in the MINIMIZED state, and shows its views' context menus. Its focus and state listeners hear the changes that the app
 * asks for as well as the host's.
 */
package com.sony.smallapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

public class SmallAppWindow {

    public enum WindowState {
        NORMAL, MINIMIZED, FITTED
    }

    public static class Attributes {
        public int width;
        public int height;
        public int minWidth;
        public int minHeight;
        public int flags;
    }

    public interface OnWindowFocusChangeListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public interface OnWindowStateChangeListener {
        void onWindowStateChanged(WindowState windowState);
    }

    private static SmallAppWindow focusedWindow;

    private final Context context;
    private final WindowManager windowManager;
    private final Attributes attributes = new Attributes();
    private final WindowManager.LayoutParams params;
    private final FrameLayout root;
    private final LinearLayout frame;
    private final LinearLayout titleBar;
    private final TextView titleView;
    private final FrameLayout headerHolder;
    private final FrameLayout contentHolder;
    private final FrameLayout minimizedFrame;
    private final FrameLayout minimizedHolder;
    private WindowState windowState = WindowState.NORMAL;
    private OnWindowFocusChangeListener focusListener;
    private OnWindowStateChangeListener stateListener;
    private boolean shown = false;
    private boolean focused = false;

    SmallAppWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        attributes.width = metrics.widthPixels;
        attributes.height = metrics.heightPixels * 2 / 3;
        attributes.flags = 1;

        root = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                setFocused(hasWindowFocus);
            }

            @Override
            public boolean showContextMenuForChild(View originalView) {
                // The window shows a view's context menu as a dialog, as an activity's window does.
                new ContextMenuBuilder(getContext()).showDialog(originalView, getWindowToken());
                return true;
            }
        };
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(context);
        titleView = new TextView(context);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        headerHolder = new FrameLayout(context);
        titleBar.addView(headerHolder);
        frame.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentHolder = new FrameLayout(context);
        frame.addView(contentHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(frame);

        // The minimized view sits three levels below the container whose background the app tints.
        minimizedFrame = new FrameLayout(context);
        FrameLayout inner = new FrameLayout(context);
        minimizedHolder = new FrameLayout(context);
        inner.addView(minimizedHolder);
        minimizedFrame.addView(inner);
        minimizedFrame.setVisibility(View.GONE);
        root.addView(minimizedFrame);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(attributes.width, attributes.height, type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        applyLayout();
    }

    public Attributes getAttributes() {
        Attributes copy = new Attributes();
        copy.width = attributes.width;
        copy.height = attributes.height;
        copy.minWidth = attributes.minWidth;
        copy.minHeight = attributes.minHeight;
        copy.flags = attributes.flags;
        return copy;
    }

    public void setAttributes(Attributes attrs) {
        attributes.minWidth = attrs.minWidth;
        attributes.minHeight = attrs.minHeight;
        attributes.width = Math.max(attrs.width, attrs.minWidth);
        attributes.height = Math.max(attrs.height, attrs.minHeight);
        attributes.flags = attrs.flags;
        applyLayout();
    }

    public WindowState getWindowState() {
        return windowState;
    }

    public void setWindowState(WindowState state) {
        if (state == windowState) {
            return;
        }
        windowState = state;
        applyLayout();
        if (stateListener != null) {
            stateListener.onWindowStateChanged(state);
        }
        setFocused(state != WindowState.MINIMIZED);
    }

    public void setOnWindowFocusChangeListener(OnWindowFocusChangeListener listener) {
        focusListener = listener;
    }

    public void setOnWindowStateChangeListener(OnWindowStateChangeListener listener) {
        stateListener = listener;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        frame.setBackground(drawable);
    }

    public void setHeaderView(View view) {
        headerHolder.removeAllViews();
        if (view != null) {
            headerHolder.addView(view);
        }
    }

    public void setSoftInputMode(int mode) {
        params.softInputMode = mode;
        applyLayout();
    }

    void setContentView(View view) {
        contentHolder.removeAllViews();
        contentHolder.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setMinimizedView(View view) {
        minimizedHolder.removeAllViews();
        minimizedHolder.addView(view);
    }

    void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    View findViewById(int id) {
        View view = contentHolder.findViewById(id);
        return view != null ? view : root.findViewById(id);
    }

    /**
     * The window's root view, as the host shows it.
     */
    View getDecorView() {
        return root;
    }

    void show() {
        if (!shown) {
            shown = true;
            windowManager.addView(root, params);
        }
    }

    void dismiss() {
        if (shown) {
            shown = false;
            setFocused(false);
            windowManager.removeView(root);
        }
    }

    /**
     * One small app has the focus at a time: a window that gains it takes it from the last one.
     */
    void setFocused(boolean hasFocus) {
        if (hasFocus == focused) {
            return;
        }
        focused = hasFocus;
        if (hasFocus) {
            if (focusedWindow != null && focusedWindow != this) {
                focusedWindow.setFocused(false);
            }
            focusedWindow = this;
            root.requestFocus();
        } else if (focusedWindow == this) {
            focusedWindow = null;
        }
        if (focusListener != null) {
            focusListener.onWindowFocusChanged(hasFocus);
        }
    }

    private void applyLayout() {
        boolean minimized = windowState == WindowState.MINIMIZED;
        frame.setVisibility(minimized ? View.GONE : View.VISIBLE);
        minimizedFrame.setVisibility(minimized ? View.VISIBLE : View.GONE);
        titleBar.setVisibility((attributes.flags & 1) != 0 ? View.VISIBLE : View.GONE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (minimized) {
            int icon = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            params.width = icon * 3;
            params.height = icon * 2;
        } else if (windowState == WindowState.FITTED) {
            params.width = metrics.widthPixels;
            params.height = metrics.heightPixels;
        } else {
            params.width = attributes.width;
            params.height = attributes.height;
        }
        if (shown) {
            windowManager.updateViewLayout(root, params);
        }
    }
}
