/*
 * Declares a single no-argument callback, onComplete, for signalling that work has finished.
 */
package com.dalrolia.smallapp.viewer.listener;

public interface CompletionListener {
    public void onComplete();
}
