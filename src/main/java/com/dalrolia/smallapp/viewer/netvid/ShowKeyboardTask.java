/*
 * Focuses the search field and forces the soft keyboard open. Before that it stops the refresh
 * spinner and removes any pending hideBarsTask post, so the bars are not hidden meanwhile.
 */
package com.dalrolia.smallapp.viewer.netvid;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {

  final NetVideoViewer viewer;

  ShowKeyboardTask(final NetVideoViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void run() {
    final String query = viewer.searchField.getText().toString();
    // Clearing the field and then appending the same text leaves the cursor at its end.
    viewer.searchField.setText("");
    viewer.searchField.append(query);
    viewer.refreshLayout.setRefreshing(false);
    viewer.removeUiCallbacks(viewer.hideBarsTask);
    if (viewer.searchField.requestFocus()) {
      final InputMethodManager imm = (InputMethodManager) viewer
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
  }

}
