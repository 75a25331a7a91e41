/*
 * VideoViewer variant whose only change is that it reports the second window as disabled.
 */
package com.dalrolia.smallapp.viewer.video;

public class DualVideoViewer extends VideoViewer {
    @Override
    public boolean isSecondWinEnabled() {
        return false;
    }
}
