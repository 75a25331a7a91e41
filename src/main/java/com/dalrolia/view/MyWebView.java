package com.dalrolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web video viewer's WebView.
 */
public class MyWebView extends WebView {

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
}
