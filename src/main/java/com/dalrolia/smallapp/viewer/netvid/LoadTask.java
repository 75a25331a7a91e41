package com.dalrolia.smallapp.viewer.netvid;

/**
 * Reloads currentUrl at the sequence's position, keeping the current web mode.
 */
class LoadTask implements Runnable {

  final SequenceTask task;

  LoadTask(final SequenceTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.viewer.loadUrlWithOptions(task.viewer.currentUrl, task.viewer.isWebMode(), task.position);
  }
}
