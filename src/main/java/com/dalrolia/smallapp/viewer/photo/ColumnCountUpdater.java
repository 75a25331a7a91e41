/*
 * Runs after the grid flip animation and asks the grid to schedule a resize, passing whether its
 * calculated column count is greater than one.
 */
package com.dalrolia.smallapp.viewer.photo;

class ColumnCountUpdater implements Runnable {
    final GridLayoutUpdater updater;

    ColumnCountUpdater(GridLayoutUpdater updater2) {
        updater = updater2;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        updater.viewer.gridView.scheduleResize(updater.viewer.gridView.getCalculatedColumnCount() > 1);
    }
}
