/*
 * A GridView whose column width follows pinch gestures and then snaps to a fitted width.
 * onInterceptTouchEvent claims a second finger, and onTouchEvent sends the pinch to a
 * ScaleGestureDetector, whose ScaleListener multiplies scale and calls refreshColumnSizes. When
 * the pinch ends, postZoomAnimation queues ZoomRunnable on the main-thread handler, which animates
 * scale to a snapped width. ZoomUpdateListener refreshes on each frame and ZoomEndRunnable reports
 * the result. The helper classes read and write scale, scaleAnimator and animating directly, while
 * refreshes and position records hold this view's lock.
 */
package com.dalrolia.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import anim.grid.view.AnimatedGridView;

import com.dalrolia.Styleable;
import com.dalrolia.util.DensityUtils;
import com.dalrolia.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ResizableGridView extends AnimatedGridView {

	boolean scaleEnabled = true;
	int animationSpeed = 300;

	/**
	 * The shown width is this value times scale. ZoomRunnable raises it to at least 1 before
	 * dividing by it.
	 */
	int baseColumnWidth = 1;

	OnSingleColumnZoomListener zoomListener = null;
	int maxColumnWidth;
	int minColumnWidth;
	/**
	 * Running pinch multiplier, written by ScaleListener and ZoomUpdateListener.
	 */
	float scale = 1.0f;
	/**
	 * Current snap animation, if any. ZoomRunnable cancels it before starting another, and
	 * ZoomAnimatorListener clears it.
	 */
	public ValueAnimator scaleAnimator = null;
	Handler handler = new Handler(Looper.getMainLooper());
	private ScaleGestureDetector scaleDetector;
	/**
	 * multiTouch is set by a second pointer and pointerUp when one lifts. moving runs from down
	 * until ACTION_UP, and pinchPending links the intercept to onTouchEvent.
	 */
	private boolean moving = false;
	private boolean multiTouch = false;
	private boolean pointerUp = false;
	private boolean pinchPending = false;
	private DelayedResizeRunnable resizeRunnable;

	private GestureDetector gestureDetector;
	private ZoomRunnable zoomRunnable;
	/**
	 * Column count seen by the last refresh; when it changes, refreshColumnSizes takes the
	 * animated branch.
	 */
	private int columnCount = 1;
	/**
	 * Maps child index to Point(left, top), recorded while the column count holds and read back as
	 * animation start offsets.
	 */
	private final SparseArray itemPositions = new SparseArray();
	/**
	 * True while a resize AnimatorSet runs; while set, refreshColumnSizes skips setColumnWidth.
	 */
	boolean animating = false;

	public ResizableGridView(Context context) {
		super(context);
		setupScaleDetector(context);
	}

	public ResizableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleAttributes(context, attrs);
		setupScaleDetector(context);
	}

	public ResizableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs);
		setupScaleDetector(context);
	}

	public void setScaleGestureEnabled(boolean enable) {
		scaleEnabled = enable;
	}

	public boolean getScaleEnabled() {
		return scaleEnabled;
	}

	/**
	 * Removing the pending run first means only the last request within 50 ms starts a zoom.
	 * zoomRunnable is created in setupScaleDetector, which every constructor calls.
	 */
	void postZoomAnimation(boolean fitToWidth) {
		handler.removeCallbacks(zoomRunnable);
		zoomRunnable.setFitToWidth(fitToWidth);
		handler.postDelayed(zoomRunnable, 50);
	}

	@SuppressLint("NewApi")
	@Override
	public int getColumnWidth() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return super.getColumnWidth();

		// Before API 16 the column width is only reachable through the private field
		try {
			// If the field can't be read, this falls back to the platform app icon size. Access is
			// reset after reading.
			final Field privatefield = GridView.class
					.getDeclaredField("mColumnWidth");
			privatefield.setAccessible(true);
			final int curValue = (Integer) privatefield.get(this);
			privatefield.setAccessible(false);
			return curValue;
		} catch (NoSuchFieldException e) {
			return getResources().getDimensionPixelSize(
					android.R.dimen.app_icon_size);
		} catch (IllegalAccessException e) {
			return getResources().getDimensionPixelSize(
					android.R.dimen.app_icon_size);
		}
	}

	@SuppressLint("NewApi")
	public int getCalculatedColumnCount() {
		// Clamping to 1 avoids division by zero. For example, width 1080 with 200-pixel columns
		// gives 5.
		int colWidth = getColumnWidth();
		if (colWidth < 1)
			colWidth = 1;
		return getWidth() / colWidth;
	}

	public boolean isMultiTouch() {
		return multiTouch || pointerUp;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean ret = super.onInterceptTouchEvent(event);
		int action = event.getAction();
		if (!ret) {
			Logger.debug("GRIDVIEW: " + action);
			// getAction() keeps the pointer index bits, so both constants are tested. Returning
			// true takes over the rest of the gesture.
			if ((action == MotionEvent.ACTION_POINTER_DOWN)
					|| (action == MotionEvent.ACTION_POINTER_2_DOWN)) {
				pinchPending = true;
				ret = true;
			}

			if (gestureDetector != null)
				gestureDetector.onTouchEvent(event);
		}
		return ret;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Logger.debug("TOUCHI: Data Index" + event.getActionIndex()
				+ " Mask Action " + event.getActionMasked());
		int raw = event.getActionMasked();

		// A pointer-down taken in onInterceptTouchEvent arrives here as a move
		if (raw == MotionEvent.ACTION_MOVE && pinchPending) {
			raw = MotionEvent.ACTION_POINTER_DOWN;
			pinchPending = false;
		}

		Logger.debug("TOUCHE: " + raw);
		switch (raw) {
		// ACTION_DOWN clears the previous gesture's pinch flags, then falls through to set moving.
		case MotionEvent.ACTION_DOWN:
			multiTouch = false;
			pointerUp = false;
		case MotionEvent.ACTION_MOVE:
			moving = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			multiTouch = true;
			// The parent stays disabled for the length of the pinch and is enabled again below
			// once the pinch is released.
			ViewParent p = getParent();
			if (p != null && p instanceof View)
				((View) p).setEnabled(false);
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_UP:
			pointerUp = true;
			break;
		case MotionEvent.ACTION_UP:
			moving = false;
			break;

		}

		// During a pinch every event, including the final ACTION_UP, reaches the scale detector.
		// Once a pointer has lifted and ACTION_UP has cleared moving, the pinch state resets and
		// the event is consumed without reaching the superclass.
		if (multiTouch) {
			scaleDetector.onTouchEvent(event);
			if (pointerUp && !moving) {
				pointerUp = false;
				multiTouch = false;
				ViewParent p = getParent();
				if (p != null && p instanceof View)
					((View) p).setEnabled(true);
				return true;
			}
		} else {
			// Single-touch events go to the optional gesture detector and then to the superclass.
			if (gestureDetector != null) {
				gestureDetector.onTouchEvent(event);
			}
		}
		Logger.debug("TOUCHE:Motion Event Data leak");
		return super.onTouchEvent(event);
	}

	public boolean getAnimating() {
		return animating;
	}

	final void refreshColumnSizes() {
		synchronized (ResizableGridView.this) {
			if (getChildCount() == 0)
				return;
			// Example: base 100, scale 1.5 and range 48 to 128 give 150, clamped to 128, so the
			// adapter gets a 128 by 128 size.
			int nextval = (int) (baseColumnWidth * scale);
			Logger.debug("Refresh GridView nextval=" + nextval + " Max="
					+ maxColumnWidth);
			if (nextval > maxColumnWidth) {
				nextval = maxColumnWidth;
			} else if (nextval < minColumnWidth) {
				nextval = minColumnWidth;
			}
			final Rect size = new Rect(0, 0, nextval, nextval);
			ListAdapter adp = getAdapter();
			if (adp instanceof ResizableAdapter) {
				((ResizableAdapter) adp).setItemSize(size);
			}

			int newColumnCount = getCalculatedColumnCount();
			// On a column-count change, children get the new size in their layout params and an
			// animation built from their recorded offsets.
			if (columnCount != newColumnCount) {
				Logger.debug("ANIMRESIZE: Column Count Change");
				columnCount = newColumnCount;
				int childcount = getChildCount();
				for (int i = 0; i < childcount; i++) {
					View v = getChildAt(i);
					if (v != null) {
						AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v
								.getLayoutParams();
						lp.height = size.height();
						lp.width = size.width();
					}
					/* Animate */
					Point lastPrev = (Point) itemPositions.get(i);
					AnimatorSet anim = new AnimatorSet();
					ArrayList<Animator> playAnim = new ArrayList<Animator>();
					if (lastPrev != null && v != null) {
						Logger.debug("ANIMRESIZE: Anim added for item " + i
								+ " LastPrev = "
								+ (lastPrev.x - v.getLeft()) + ","
								+ (lastPrev.y - v.getTop()));
						// The offsets are previous minus current left and top, passed with end
						// values of 0.
						playAnim.add(createTranslationAnimator(v, lastPrev.x
								- v.getLeft(), 0,
								lastPrev.y - v.getTop(), 0));
					}
					anim.playTogether(playAnim);
					anim.setDuration(animationSpeed);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					anim.addListener(new ResizeAnimatorListener(ResizableGridView.this));
					anim.start();
				}
			} else {
				Logger.debug("ANIMRESIZE: Column Count not Change");
				synchronized (ResizableGridView.this) {
					// Positions are recorded just before setColumnWidth, so the next column-count
					// change can animate from them.
					if (animating == false) {
						Logger.debug("ANIMRESIZE: Releasing Directly");
						int count = getChildCount();
						for (int i = 0; i < count; i++) {
							View v = getChildAt(i);
							itemPositions.append(i,
									new Point(v.getLeft(), v.getTop()));
						}
						setColumnWidth(nextval);
					}
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.debug("Size Grid changed");
		synchronized (ResizableGridView.this) {
			// Positions recorded at the old size would give wrong start offsets.
			itemPositions.clear();
		}
	}

	@Override
	public void setColumnWidth(int width) {
		// Saving state before and restoring it after keeps what AbsListView stores, such as the
		// scroll position, across the width change.
		Parcelable state = this.onSaveInstanceState();
		synchronized (ResizableGridView.this) {
			super.setColumnWidth(width);
			Logger.debug("ANIMRESIZE: view child gone, refreshed");
		}
		onRestoreInstanceState(state);
	}

	public void setColumnWidthRange(int widthmax, int widthmin) {
		// A range with max below min is ignored and the old bounds stay; equal values fix the
		// width.
		if (widthmax >= widthmin) {
			maxColumnWidth = widthmax;
			minColumnWidth = widthmin;
		}
	}

	/**
	 * Set a gesture detector for this view to allow feature such as onDown,
	 * onLongPress, onTap etc.
	 */
	public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		if (listener != null)
			gestureDetector = new GestureDetector(getContext(), listener);
		else
			gestureDetector = null;
	}

	public void setAnimationSpeed(int speed) {
		// There is a floor of 300 ms: 100 becomes 300, and 500 stays 500.
		animationSpeed = (300 > speed) ? 300 : speed;
	}

	public void setOnSingleColumnZoomListener(OnSingleColumnZoomListener listener) {
		zoomListener = listener;
	}

	private void readStyleAttributes(Context c, AttributeSet attrs) {
		TypedArray a = c.getTheme().obtainStyledAttributes(attrs,
				Styleable.ResizableGridView, 0, 0);
		// Defaults of 128 dp and 48 dp are converted to pixels. The one-argument constructor skips
		// this, so both bounds stay 0 until setColumnWidthRange is called.
		maxColumnWidth = a
				.getDimensionPixelSize(
						Styleable.ResizableGridView_maxViewSize,
						DensityUtils.dpToPx(getResources(), 128));
		minColumnWidth = a
				.getDimensionPixelSize(
						Styleable.ResizableGridView_minViewSize,
						DensityUtils.dpToPx(getResources(), 48));
		a.recycle();
		Logger.debug("Max Set: " + String.valueOf(maxColumnWidth));
	}

	@SuppressLint("NewApi")
	private void setupScaleDetector(Context context) {
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleListener(this));
		// The base width comes from the requested width on API 16 and later, and from
		// getColumnWidth() before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.baseColumnWidth = this.getRequestedColumnWidth();
		} else {
			this.baseColumnWidth = this.getColumnWidth();
		}
		zoomRunnable = new ZoomRunnable(this);
		// This runs during construction, while getWidth() is still 0, so columnCount starts at 0.
		columnCount = getCalculatedColumnCount();
	}

	/**
	 * Debounced by 10 ms. Nothing is scheduled while scaling is disabled.
	 */
	public void scheduleResize(boolean fitToWidth) {
		if (scaleEnabled) {
			// The runnable is made on first use and then reused. Removing it before posting
			// restarts the 10 ms wait, and its run then goes through postZoomAnimation's 50 ms
			// delay.
			if(resizeRunnable == null)
				resizeRunnable = new DelayedResizeRunnable(this);
			handler.removeCallbacks(resizeRunnable);
			resizeRunnable.setFitToWidth(fitToWidth);
			handler.postDelayed(resizeRunnable, 10);
		}
	}


	@Override
	public int getPositionForView(View child) {
		synchronized (this) {
			// Stays -1 if the superclass throws NullPointerException.
			int pos = -1;
			try {
				pos = super.getPositionForView(child);
			} catch (NullPointerException e) {

			}
			return pos;
		}
	}
}
