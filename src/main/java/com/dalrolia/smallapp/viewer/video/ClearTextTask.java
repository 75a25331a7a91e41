/*
 * Runnable that logs a debug line, then empties the viewer's subtitleText by setting it to an
 * empty string.
 */
package com.dalrolia.smallapp.viewer.video;

import com.dalrolia.util.Logger;

class ClearTextTask implements Runnable {
    final VideoViewer viewer;

    ClearTextTask(final VideoViewer v) {viewer = v;}

    @Override
    public void run() {
        Logger.debug("Emptying Text");
        viewer.subtitleText.setText("");
    }
}
