/*
 * Routes the viewer's broadcasts by action. A dialog result aimed at this viewer's class schedules
 * a grid resize; when DIALOG_RES is 3 it then opens the current pager item in another app or
 * deletes the viewer's items, and it falls through into the window-restore case. Media buttons act
 * only for the active viewer class. Play or pause toggles the current page's zoom in pager mode or
 * opens a photo otherwise, and next or previous move the pager within its bounds.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dalrolia.smallapp.viewer.R;
import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.adapter.CursorPagerAdapter;
import com.dalrolia.smallapp.viewer.adapter.media.ContentUriRef;
import com.dalrolia.util.Logger;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.UriUtils;
import com.ortiz.touch.TouchImageView;
import com.sony.smallapp.SmallAppWindow;

class ViewerReceiver extends BroadcastReceiver {
    final PhotoViewer viewer;

    ViewerReceiver(PhotoViewer photoviewer) {
        viewer = photoviewer;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context c, Intent i) {
        Logger.log("Intent " + i.getAction());
        switch (i.getAction()) {
            case "com.dalrolia.smallapp.viewer.UPDATE_WAKE_LOCK":
                viewer.adjustWakeLock();
                break;
            case "com.dalrolia.smallapp.DIALOG_RESULT":
                // DRP holds a Class compared by identity, so only the exact class that raised the
                // dialog reacts; a DualPhotoViewer and a PhotoViewer ignore each other's results.
                if (i.getSerializableExtra("DRP") == viewer.getClass()) {
                    // The resize is queued 700 ms later, whatever the dialog outcome.
                    viewer.postToUiDelayed(new GridRefreshTask(this), 700);
                    // AET holds the string resource id of the chosen action, compared against the
                    // ids below; 0 means no action.
                    int action = i.getIntExtra("AET", 0);
                    int result = i.getIntExtra("DIALOG_RES", 0);
                    if (action != 0) {
                        switch (action) {
                            case R.string.view_in_other_app:
                                if (result == 3) {
                                    // The item is the page currently shown in the pager.
                                    ContentUriRef item = (ContentUriRef) ((CursorPagerAdapter) viewer.pager.getAdapter()).getItem(viewer.pager.getCurrentItem());
                                    if (item != null) {
                                        Uri uri = item.buildUri();
                                        if (uri != null) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            // File URIs get a MIME type from UriUtils set
                                            // explicitly; other URIs carry data only and leave
                                            // type resolution to the system.
                                            if ("file".equals(uri.getScheme())) {
                                                in.setDataAndType(uri, UriUtils.getMimeType(uri));
                                            } else {
                                                in.setData(uri);
                                            }
                                            in = Intent.createChooser(in, viewer.getResources().getText(R.string.view_in_other_app));
                                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            viewer.startActivity(in);
                                            viewer.finish();
                                        } else {
                                            // Only a null URI shows this toast; a null item does
                                            // nothing.
                                            ToastUtils.showToast(viewer.getApplicationContext(), R.string.no_suitable_player, Toast.LENGTH_LONG);
                                        }
                                    }
                                }
                                break;
                            case R.string.delete:
                                if (result == 3) {
                                    ContentUriRef[] items = viewer.getItems();
                                    if (items != null) {
                                        // DeleteItemsTask's result handler then restores grid
                                        // state and reloads the cursor.
                                        new DeleteItemsTask(this, viewer).execute(items);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // A dialog result also restores the window
            case "com.dalrolia.smallapp.viewer.RESTORE_WINDOW":
                // Reached directly, or by falling through from a dialog result, including one for
                // another viewer class, which this check then filters out again.
                if (i.getSerializableExtra("DRP") == viewer.getClass()) {
                    SmallAppWindow window = viewer.getWindow();
                    if (window != null) {
                        window.setWindowState(SmallAppWindow.WindowState.NORMAL);
                    }
                    viewer.showLocationBar(false);
                }
                break;
            case Intent.ACTION_MEDIA_BUTTON:
                // Media keys are ignored unless this viewer's class is the active one returned by
                // getActiveClass.
                Class<?> cls = PhotoViewer.getActiveClass();
                if (cls != viewer.getClass()) {
                    break;
                }
                KeyEvent ev = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so a press and release pair triggers one action.
                if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (ev.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            // In pager mode these keys never fall through to openPhoto; every path
                            // breaks, including a missing adapter or page.
                            if (viewer.viewMode == ViewMode.PAGER_MODE) {
                                CursorPagerAdapter adapter = (CursorPagerAdapter) viewer.pager.getAdapter();
                                if (adapter == null) {
                                    break;
                                }
                                // Pages are looked up by the tag formed from pager and the current
                                // index.
                                View page = viewer.pager.findViewWithTag("pager" + viewer.pager.getCurrentItem());
                                if (page != null) {
                                    View imageView = page.findViewById(R.id.page_image_view);
                                    if (imageView instanceof TouchImageView) {
                                        TouchImageView picview = (TouchImageView) imageView;
                                        float zoom = picview.getCurrentZoom();
                                        float maxZoom = picview.getMaxZoom();
                                        // Example: zoom 1.0 with maximum 3.0 jumps to 3.0; a
                                        // second press at 3.0 resets it to 1.0.
                                        if (zoom < maxZoom) {
                                            zoom = maxZoom;
                                        } else {
                                            zoom = 1.0f;
                                        }
                                        picview.setZoom(zoom);
                                    }
                                    break;
                                }
                                break;
                            }
                            // Outside pager mode, play or pause opens a photo with a null view at
                            // position 0.
                            viewer.openPhoto(null, 0);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            if (viewer.viewMode == ViewMode.PAGER_MODE) {
                                int totalItems = ((CursorPagerAdapter) viewer.pager.getAdapter()).getCount();
                                // Example: on the last of 5 items (index 4), next gives 5, which
                                // is not below 5, so nothing happens; previous on index 0 gives -1
                                // and is likewise skipped.
                                int nextItem = viewer.pager.getCurrentItem() + 1;
                                if (nextItem < 0 || nextItem >= totalItems) {
                                    break;
                                }
                                viewer.pager.setCurrentItem(nextItem);
                                if (viewer.isMinimized()) {
                                    viewer.updateTitle();
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (viewer.viewMode == ViewMode.PAGER_MODE) {
                                int totalItems = ((CursorPagerAdapter) viewer.pager.getAdapter()).getCount();
                                int prevItem = viewer.pager.getCurrentItem() - 1;
                                if (prevItem < 0 || prevItem >= totalItems) {
                                    break;
                                }
                                viewer.pager.setCurrentItem(prevItem);
                                if (viewer.isMinimized()) {
                                    viewer.updateTitle();
                                }
                            }
                            break;
                    }
                }

                break;
            case "com.dalrolia.smallapp.viewer.ADJUST_BACKGROUND":
                viewer.refreshControls();
                break;
        }
    }
}
