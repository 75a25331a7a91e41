/*
 * Routes broadcasts to the owning VideoViewer: screen and headset changes, dialog results,
 * window-restore requests, media keys and three app-specific refresh actions. Dialog results and
 * restore requests compare the "DRP" extra with viewer.getClass(), so broadcasts tagged for
 * another viewer class are ignored. A matching dialog result posts a delayed grid resize and acts
 * on the dialog's action and button codes. It then falls through into the restore branch. Media
 * keys go to the player when one exists, and otherwise move through the pager directly.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.smallapp.viewer.setting.AppSettings;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;
import com.sony.smallapp.SmallAppWindow;

/**
 * Manage and act on broadcasts delivered by the system and the SmallApp framework.
 */
class ViewerReceiver extends BroadcastReceiver {

    /**
     * Every action is applied to this viewer, and the receiver keeps no other state.
     */
    final VideoViewer viewer;

    ViewerReceiver(VideoViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.log("INTENT: Intent Received " + intent.getAction());
        switch (intent.getAction()) {
            // Both screen cases act only while the window is not minimized, so a minimized window
            // is left as it is when the screen turns on or off.
            case Intent.ACTION_SCREEN_ON:
                /* Screen was switched on */
                if (!viewer.isMinimized()) {
                    viewer.onRestored();
                }
                break;
            case Intent.ACTION_SCREEN_OFF:
                /* Screen was switched off */
                if (!viewer.isMinimized()) {
                    viewer.onMinimized();
                }
                break;
            // A missing "state" extra defaults to 0, so it pauses playback just as an unplug does.
            case Intent.ACTION_HEADSET_PLUG:
                /* Headphones status changed */
                if (intent.getIntExtra("state", 0) == 0) {
                    /* If the headphones were removed, pause any playback */
                    viewer.pausePlayback();
                }
                break;
            case "com.dalrolia.smallapp.DIALOG_RESULT":
                /* Result from modal dialog */
                if (intent.getSerializableExtra("DRP") == viewer.getClass()) {
                    // The grid resize is posted 700 ms later, whichever action or button came
                    // back.
                    viewer.postToUiDelayed(new DialogResultRunnable(this), 700);
                    // Missing extras default to 0, which matches none of the handled action or
                    // button cases.
                    int action = intent.getIntExtra("AET", 0);
                    int button = intent.getIntExtra("DIALOG_RES", 0);
                    switch (action) {
                        case R.string.delete:
                            /* Confirmation to delete something. */
                            if (button == 3) {
                                // Delete selected items (in grid select mode)
                                ContentUriRef[] refs = viewer.getItems();
                                // Only button code 3 deletes, and a null selection from getItems
                                // skips the task.
                                if (refs != null) {
                                    // The viewer is passed as the Context the DeleteTask needs,
                                    // and execute hands it the selected refs.
                                    new ReceiverDeleteTask(this, viewer).execute(refs);
                                }
                            }
                            break;
                        case R.string.watch_later:
                            SharedPreferences prefs = AppSettings.getPreferences(viewer.getApplicationContext());
                            // "noID" marks that no item is stored: it is the default on read and
                            // the value written back to forget the item.
                            String uriString = prefs.getString("vwl", "noID");
                            int seekPos = prefs.getInt("vwlt", 0);
                            // All three stored values are read before the button is checked, so
                            // the subtitle index is applied even when no playback follows, and it
                            // is -1 when nothing is stored.
                            viewer.selectedSubtitleIndex = prefs.getInt("vwls", -1);
                            SmallAppWindow window = viewer.getWindow();
                            switch (button) {
                                // Button 1 clears the stored URI and then shares case 2, and both
                                // only return an existing window to NORMAL.
                                case 1:
                                    /* Forget the stored item, then restore the window. */
                                    prefs.edit().putString("vwl", "noID").apply();
                                    // fall through
                                case 2:
                                    if (window != null) {
                                        window.setWindowState(SmallAppWindow.WindowState.NORMAL);
                                    }
                                    break;
                                // Button 3 plays the stored item if one exists, opening the pager
                                // with a LoadUriRunnable that carries the URI and the saved
                                // position.
                                case 3:
                                    if (!"noID".equals(uriString)) {
                                        /* Uri to the media file was provided, play it. */
                                        if (window != null) {
                                            window.setWindowState(SmallAppWindow.WindowState.NORMAL);
                                        }
                                        viewer.openPager(null, 0, new LoadUriRunnable(this, uriString, seekPos));
                                    }
                                    // The stored URI is cleared after case 3 whether or not
                                    // anything was played, so a later result with the same button
                                    // finds nothing.
                                    prefs.edit().putString("vwl", "noID").apply();
                                    break;
                            }
                            break;
                        case R.string.view_in_other_app:
                            /* User wants to view the item in another application. */
                            if (button == 3) {
                                // The item under the pager's current page is fetched through its
                                // adapter, and a null item leaves this case doing nothing.
                                ContentUriRef data = (ContentUriRef) ((CursorPagerAdapter) viewer.pager.getAdapter()).getItem(viewer.pager.getCurrentItem());
                                if (data != null) {
                                    Uri uri = data.buildUri();
                                    if (uri == null) {
                                        ToastUtils.showToast(viewer.getApplicationContext(), R.string.no_suitable_player, Toast.LENGTH_LONG);
                                    } else {
                                        Intent extViewer = new Intent(Intent.ACTION_VIEW);
                                        // File URIs get an explicit MIME type from UriUtils, while
                                        // other schemes are sent with the data alone.
                                        if ("file".equals(uri.getScheme())) {
                                            extViewer.setDataAndType(uri, UriUtils.getMimeType(uri));
                                        } else {
                                            extViewer.setData(uri);
                                        }
                                        // The chooser is started in a new task, and the viewer
                                        // finishes itself right after.
                                        Intent chooser = Intent.createChooser(extViewer, viewer.getResources().getText(R.string.view_in_other_app));
                                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        viewer.startActivity(chooser);
                                        viewer.finish();
                                    }
                                }
                            }
                            break;
                    }
                }
                // fall through: a dialog result restores the window as well
            case "com.dalrolia.smallapp.viewer.RESTORE_WINDOW":
                // This branch is reached directly for a restore request, or by fall-through after
                // any dialog result. The same class check guards both paths, and a match returns
                // the window to NORMAL and clears the viewer's restore-requested flag.
                if (intent.getSerializableExtra("DRP") == viewer.getClass()) {
                    SmallAppWindow window = viewer.getWindow();
                    if (window != null) {
                        window.setWindowState(SmallAppWindow.WindowState.NORMAL);
                    }
                    viewer.setRestoreRequested(false);
                }
                break;
            case Intent.ACTION_MEDIA_BUTTON:
                /* Handle media key events sent by the framework. */
                if (VideoViewer.getActiveClass() == viewer.getClass()) {
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = event.getKeyCode();
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                                // With a player, all three play/pause codes go to
                                // dispatchMediaKey. Without one, pager mode calls skipItems(0) and
                                // any other mode opens the pager with no item and no follow-up
                                // runnable.
                                if (viewer.mediaPlayer != null) {
                                    viewer.dispatchMediaKey(event.getKeyCode());
                                } else {
                                    if (viewer.viewMode == ViewMode.PAGER_MODE) {
                                        viewer.skipItems(0);
                                    } else {
                                        viewer.openPager(null, 0, null);
                                    }
                                }
                                return;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                if (viewer.mediaPlayer != null) {
                                    viewer.dispatchMediaKey(event.getKeyCode());
                                } else {
                                    if (viewer.viewMode == ViewMode.PAGER_MODE) {
                                        int count = ((CursorPagerAdapter) viewer.pager.getAdapter()).getCount();
                                        // Without a player, previous steps the pager back one
                                        // page. The bounds check drops the move at the start, for
                                        // example page 0 gives newIndex -1.
                                        int newIndex = viewer.pager.getCurrentItem() - 1;
                                        if (newIndex >= 0 && newIndex < count) {
                                            viewer.pager.setCurrentItem(newIndex);
                                            // A minimized window is refreshed after a page change
                                            // so it shows the new item.
                                            if (viewer.isMinimized()) {
                                                viewer.refreshMinimizedView();
                                            }
                                        }
                                    }
                                }
                                return;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                if (viewer.mediaPlayer != null) {
                                    viewer.dispatchMediaKey(event.getKeyCode());
                                } else {
                                    if (viewer.viewMode == ViewMode.PAGER_MODE) {
                                        int count = ((CursorPagerAdapter) viewer.pager.getAdapter()).getCount();
                                        // Next steps forward one page, and the check drops the
                                        // move at the end: on page 4 of 5, newIndex is 5, which is
                                        // not below count.
                                        int newIndex = viewer.pager.getCurrentItem() + 1;
                                        if (newIndex >= 0 && newIndex < count) {
                                            viewer.pager.setCurrentItem(newIndex);
                                            if (viewer.isMinimized()) {
                                                viewer.refreshMinimizedView();
                                            }
                                        }
                                    }
                                }
                                return;
                            case KeyEvent.KEYCODE_MEDIA_CLOSE:

                                // Close resets the viewer and updates rotation only while a player
                                // exists, and otherwise does nothing.
                                if (viewer.mediaPlayer != null) {
                                    viewer.resetViewer();
                                    viewer.updateAutoRotation();
                                }
                                return;
                        }
                    }
                }
                break;
            // These last three actions read no extras and only call one viewer refresh method
            // each.
            case "com.dalrolia.smallapp.viewer.AUTO_ROTATE":
                viewer.updateAutoRotation();
                break;
            case "com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND":
                viewer.refreshControls();
                break;
            case "com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK":
                viewer.adjustWakeLock();
                break;
        }
    }
}
