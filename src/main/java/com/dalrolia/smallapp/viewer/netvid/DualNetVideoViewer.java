/*
 * A NetVideoViewer variant whose isSearchOnly override always returns false.
 */
package com.dalrolia.smallapp.viewer.netvid;

public class DualNetVideoViewer extends NetVideoViewer {

  @Override
  public boolean isSearchOnly() {
    return false;
  }

}
