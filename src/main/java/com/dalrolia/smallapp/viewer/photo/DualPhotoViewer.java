/*
 * Photo viewer variant that never offers a second window.
 */
package com.dalrolia.smallapp.viewer.photo;

public class DualPhotoViewer extends PhotoViewer {

	@Override
	public boolean canShowSecondWindow() {
		return false;
	}
}
