/*
 * Stand-in for the zoom-out callback of a touch-zoom image view library whose artifact no
 * registry serves; written from the app's callers. TouchImageView calls onImageMaxZoomOut(view)
 * when a pinch ends below the view's minimum zoom.
 */
package com.ortiz.touch;

public interface OnImageMaxZoomOutListener {

    void onImageMaxZoomOut(TouchImageView view);
}
