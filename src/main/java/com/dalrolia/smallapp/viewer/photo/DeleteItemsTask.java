/*
 * Finishes a deletion by putting the viewer back into a consistent state after the base result
 * handling. Pager mode returns to the grid, select mode clears its choices and leaves selection,
 * and every mode then reloads the cursor.
 */
package com.dalrolia.smallapp.viewer.photo;

import android.content.Context;

import com.dalrolia.smallapp.viewer.ViewMode;
import com.dalrolia.smallapp.viewer.adapter.ThumbnailCursorAdapter;
import com.dalrolia.smallapp.viewer.task.DeleteTask;

class DeleteItemsTask extends DeleteTask {
    final ViewerReceiver receiver;

    DeleteItemsTask(ViewerReceiver viewerreceiver, Context context) {
        super(context);
        receiver = viewerreceiver;
    }

    /* (non-Javadoc)
     * @see com.dalrolia.smallapp.viewer.task.DeleteTask#showResult(java.lang.Integer)
     */
    @Override
    protected void showResult(Integer result) {
        super.showResult(result);
        if (receiver.viewer.viewMode == ViewMode.PAGER_MODE) {
            receiver.viewer.returnToGrid(null, 0);
        } else if (receiver.viewer.viewMode == ViewMode.GRID_SELECT_MODE) {
            receiver.viewer.gridView.clearChoices();
            receiver.viewer.setSelectMode(false);
            ((ThumbnailCursorAdapter)receiver.viewer.gridView.getAdapter()).notifyDataSetChanged();
        }
        // The reload also covers plain grid mode, where neither branch runs, so deleted rows leave
        // the list.
        receiver.viewer.reloadCursor();
    }
}
