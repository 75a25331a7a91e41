/*
 * Runs when the grid flip started by GridModeSwitchTask ends, and asks the grid to resize with a
 * flag that is true only when more than one column is laid out.
 */
package com.dalrolia.smallapp.viewer.video;

class ColumnCountCheckTask implements Runnable {

    final GridModeSwitchTask owner;

    ColumnCountCheckTask(GridModeSwitchTask task) {
        owner = task;
    }

    @Override
    public void run() {
        boolean dim = false;
        if (owner.viewer.gridView.getCalculatedColumnCount() > 1) {
            dim = true;
        }
        owner.viewer.gridView.scheduleResize(dim);
    }
}
