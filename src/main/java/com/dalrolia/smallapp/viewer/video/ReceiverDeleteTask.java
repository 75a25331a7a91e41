/*
 * Extends DeleteTask so that, once deletion reports its result, the viewer leaves whatever state
 * showed the deleted items and then reloads the grid.
 */
package com.dalrolia.smallapp.viewer.video;

import android.content.Context;

import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.task.DeleteTask;
import com.dalrolia.smallapp.viewer.ViewMode;

/**
 * Task to handle the deletion of a selection of items in grid context.
 */
class ReceiverDeleteTask extends DeleteTask {
    final ViewerReceiver receiver;

    ReceiverDeleteTask(ViewerReceiver receiver, Context context ) {
        super(context);
        this.receiver = receiver;
    }

    @Override
    protected void showResult(Integer result) {
        // Base result handling runs first, and the current view mode then decides the cleanup.
        super.showResult(result);
        // Pager mode returns to the grid, and grid select mode clears the checked items, ends
        // select mode and refreshes the adapter. Any other mode only gets the reload below.
        if (receiver.viewer.viewMode == ViewMode.PAGER_MODE) {
            receiver.viewer.returnToGrid(null, 0);
        } else if (receiver.viewer.viewMode == ViewMode.GRID_SELECT_MODE) {
            receiver.viewer.gridView.clearChoices();
            receiver.viewer.setSelectMode(false);
            ((ThumbnailCursorAdapter) receiver.viewer.gridView.getAdapter()).notifyDataSetChanged();
        }
        receiver.viewer.reloadGrid();
    }
}
