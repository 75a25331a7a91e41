package com.dalrolia.smallapp.viewer.netvid;

/**
 * Reloads currentUrl at the sequence's position with the web mode switched: an embed page as the
 * watch page, and the reverse.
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
