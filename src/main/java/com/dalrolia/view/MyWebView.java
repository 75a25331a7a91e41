package com.dalrolia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web video viewer's WebView.
 */
public class MyWebView extends WebView {

    private GestureDetector gestureDetector;

    public MyWebView(Context context) {
        super(context);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the script in the loaded page.
     */
    public void evaluateScript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * Set a gesture detector for this view to allow feature such as onDown,
     * onScroll, onSingleTapUp etc.
     */
    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        if (listener != null)
            gestureDetector = new GestureDetector(getContext(), listener);
        else
            gestureDetector = null;
    }

    /**
     * Touches reach the gesture listener first; the page still gets every event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
