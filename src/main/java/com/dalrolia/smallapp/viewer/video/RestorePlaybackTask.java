/*
 * Runs when the grid's slide-in ends after a media load. It stops the refresh indicator. Then it
 * either reselects the remembered folder in the spinner or, when there is none, opens a lone item
 * in the pager or asks the grid to resize. On that second path, when no stream extra is present
 * and a watch-later id is stored, it applies the "res_vid_evt" policy: either show a three-button
 * dialog, or broadcast a dialog result locally straight away.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.DialogHelper;

class RestorePlaybackTask implements Runnable {
    final MediaLoadListener loadListener;
    private final int position;

    RestorePlaybackTask(MediaLoadListener loadListener, int position) {
        this.loadListener = loadListener;
        this.position = position;
    }

    @Override
    public void run() {
        loadListener.viewer.swipeRefresh.setRefreshing(false);
        // Index 0 is the "allf" entry, and -1 means no stored folder was found, so both take the
        // path below.
        if (position > 0) {
            loadListener.viewer.folderSpinner.setSelection(position);
            // The position is passed as both the position and the id of the click.
            loadListener.viewer.folderSpinner.performItemClick(loadListener.viewer.folderSpinner.getChildAt(position), position,
                    position);
        } else {
            int count = 1;
            // With exactly one thumbnail, the pager opens straight on it from its pic_icon view or
            // the whole cell. With any other count, including zero, the grid is resized instead.
            if (((ThumbnailCursorAdapter) loadListener.viewer.gridView.getAdapter()).getCount() == count) {
                View prevItem = loadListener.viewer.gridView.getChildAt(0);
                View prevIcon = prevItem;
                if (prevItem != null) {
                    // fall back to the whole item when it has no icon view
                    View icon = prevItem.findViewById(R.id.pic_icon);
                    if (icon != null) {
                        prevIcon = icon;
                    }
                }
                loadListener.viewer.openPager(prevIcon, 0, null);
            } else {
                loadListener.viewer.gridView.scheduleResize(true);
            }

            if (!loadListener.viewer.isStreamExtraPresent()) {
                SharedPreferences prefs = AppSettings.getPreferences(loadListener.viewer.getApplicationContext());
                // "noID" is both the default and the marker for no stored watch-later video.
                String watchLaterKey = prefs.getString("vwl", "noID");
                // The check and the dispatch below run while holding the viewer's monitor.
                synchronized (loadListener.viewer) {
                    if (!watchLaterKey.equals("noID")) {
                        String intentAct = "com.dalrolia.smallapp.DIALOG_RESULT";
                        String resumeVideoPolicy = prefs.getString("res_vid_evt",
                                "ask");

                        // Results go out through LocalBroadcastManager, so only receivers in this
                        // app registered for the DIALOG_RESULT action get them.
                        LocalBroadcastManager n = LocalBroadcastManager.getInstance(loadListener.viewer.getApplicationContext());
                        Intent intent;
                        // Policy "ask", and any unknown value, minimize the viewer and show the
                        // dialog. "prev" and "fresh" skip the dialog and broadcast DIALOG_RES 3
                        // and 1. Each broadcast carries the viewer class as "DRP" and the
                        // watch_later string id as "AET".
                        switch (resumeVideoPolicy) {
                            case "ask":
                                loadListener.viewer.minimize();
                                DialogHelper.launchDialogWithButtons(loadListener.viewer,
                                        R.string.watch_later, R.string.continue_prev_video,
                                        R.string.yes, R.string.no, R.string.keep_for_later);
                                break;
                            case "prev":
                                intent = new Intent(intentAct);
                                intent.putExtra("DIALOG_RES", 3);
                                intent.putExtra("DRP", loadListener.viewer.getClass());
                                intent.putExtra("AET", R.string.watch_later);
                                n.sendBroadcast(intent);
                                break;
                            case "fresh":
                                intent = new Intent(intentAct);
                                intent.putExtra("DIALOG_RES", 1);
                                intent.putExtra("DRP", loadListener.viewer.getClass());
                                intent.putExtra("AET", R.string.watch_later);
                                n.sendBroadcast(intent);
                                break;
                            default:
                                loadListener.viewer.minimize();
                                DialogHelper.launchDialogWithButtons(loadListener.viewer,
                                        R.string.watch_later, R.string.continue_prev_video,
                                        R.string.yes, R.string.no, R.string.keep_for_later);
                                break;
                        }
                    }
                }
            }
        }
    }
}
