/*
 * Stand-in for the pinch-zoom image view of a touch-zoom library whose artifact no registry
 * serves; written from the app's callers. Zoom is relative to the image fitted in the view
 * (1 = fitted). Pinch zooms around the fingers and a drag pans a zoomed image. A double tap goes
 * to the app's OnDoubleTapListener first and then toggles between the minimum and a mid zoom. When
 * a pinch ends above the minimum, the view sends its listener an onDoubleTap with action
 * ACTION_PINCH_END; when it ends below the minimum, the OnImageMaxZoomOutListener is told and the
 * image goes back to the minimum.
 */
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    /** Action of the MotionEvent sent to onDoubleTap after a pinch; no real event has it. */
    public static final int ACTION_PINCH_END = 0x7f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private OnImageMaxZoomOutListener zoomOutListener;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    // The image point shown at the centre of the view, as fractions of the image size.
    private float centerX = 0.5f;
    private float centerY = 0.5f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        gestureDetector.setOnDoubleTapListener(new TapListener());
        setClickable(true);
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
        setZoom(zoom);
    }

    public void setMinZoom(float min) {
        minZoom = min;
        setZoom(zoom);
    }

    /** Zooms about the current centre, kept between the minimum and maximum zoom. */
    public void setZoom(float scale) {
        zoom = Math.max(minZoom, Math.min(maxZoom, scale));
        updateMatrix();
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public void setOnImageMaxZoomOutListener(OnImageMaxZoomOutListener listener) {
        zoomOutListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Zoom and centre are kept, so a sharper copy of the same image takes the old one's place.
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A page leaving the pager may be reused for another image, which starts unzoomed.
        super.onDetachedFromWindow();
        centerX = 0.5f;
        centerY = 0.5f;
        setZoom(minZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && getParent() != null) {
            // A pinch belongs to the image, not to a pager around it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        float[] box = imageBox();
        if (box == null) {
            return false;
        }
        return direction < 0 ? box[0] < -0.5f : box[0] + box[2] > getWidth() + 0.5f;
    }

    /** Left, top, width and height of the image in view pixels, or null without an image. */
    private float[] imageBox() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || vw == 0 || vh == 0) {
            return null;
        }
        int dw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : vw;
        int dh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : vh;
        float scale = Math.min((float) vw / dw, (float) vh / dh) * zoom;
        float w = dw * scale;
        float h = dh * scale;
        return new float[]{offset(vw, w, centerX), offset(vh, h, centerY), w, h, scale};
    }

    private static float offset(int viewSize, float imageSize, float center) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f;
        }
        float off = viewSize / 2f - center * imageSize;
        return Math.max(viewSize - imageSize, Math.min(0f, off));
    }

    private void updateMatrix() {
        float[] box = imageBox();
        if (box == null) {
            return;
        }
        // Keep the stored centre where the clamped image really is.
        centerX = (getWidth() / 2f - box[0]) / box[2];
        centerY = (getHeight() / 2f - box[1]) / box[3];
        matrix.setScale(box[4], box[4]);
        matrix.postTranslate(box[0], box[1]);
        setImageMatrix(matrix);
        invalidate();
    }

    /** Scales to newZoom keeping the image point under (x, y) in place. */
    private void zoomAround(float newZoom, float x, float y) {
        float[] box = imageBox();
        if (box == null) {
            zoom = newZoom;
            return;
        }
        float px = (x - box[0]) / box[2];
        float py = (y - box[1]) / box[3];
        float ratio = newZoom / zoom;
        zoom = newZoom;
        float w = box[2] * ratio;
        float h = box[3] * ratio;
        centerX = px + (getWidth() / 2f - x) / w;
        centerY = py + (getHeight() / 2f - y) / h;
        updateMatrix();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A pinch may go down to half the minimum, so that zooming out can be noticed.
            float next = Math.max(minZoom * 0.5f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
            zoomAround(next, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (zoom < minZoom) {
                setZoom(minZoom);
                if (zoomOutListener != null) {
                    zoomOutListener.onImageMaxZoomOut(TouchImageView.this);
                }
            } else if (zoom > minZoom && doubleTapListener != null) {
                long now = SystemClock.uptimeMillis();
                MotionEvent e = MotionEvent.obtain(now, now, ACTION_PINCH_END, detector.getFocusX(), detector.getFocusY(), 0);
                doubleTapListener.onDoubleTap(e);
                e.recycle();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            float[] box = imageBox();
            if (box == null || scaleDetector.isInProgress()) {
                return false;
            }
            centerX += dx / box[2];
            centerY += dy / box[3];
            updateMatrix();
            return true;
        }
    }

    private class TapListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e)) {
                return true;
            }
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The app's listener sees the zoom from before the tap, then the view toggles it.
            if (doubleTapListener != null) {
                doubleTapListener.onDoubleTap(e);
            }
            float mid = (minZoom + maxZoom) / 2f;
            zoomAround(zoom > minZoom ? minZoom : mid, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
        }
    }
}
