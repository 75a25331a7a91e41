package com.dalrolia.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.GridView;

/**
 * Grows the pager out of a grid cell (expand) or shrinks it back into the cell (collapse), by
 * animating the pager's position and scale between the cell's bounds and its own. Only one runs
 * at a time.
 */
public class SharedElementAnimator {
    private static Animator active = null;

    private final View cell;
    private final View pager;
    private final GridView grid;

    public SharedElementAnimator(View cell, View pager, GridView grid) {
        this.cell = cell;
        this.pager = pager;
        this.grid = grid;
    }

    public static void cancelActive() {
        if (active != null) {
            active.cancel();
            active = null;
        }
    }

    public void expand(int duration, Animator.AnimatorListener listener) {
        pager.setVisibility(View.VISIBLE);
        animate(true, duration, listener);
    }

    public void collapse(int duration, Animator.AnimatorListener listener) {
        animate(false, duration, listener);
    }

    private void animate(boolean expand, int duration, Animator.AnimatorListener listener) {
        // The pager's scale pivots on its top left corner, so the cell's place in the grid gives
        // the pager's position at the cell's end of the animation.
        pager.setPivotX(0f);
        pager.setPivotY(0f);
        float scaleX = pager.getWidth() > 0 ? (float) cell.getWidth() / pager.getWidth() : 1f;
        float scaleY = pager.getHeight() > 0 ? (float) cell.getHeight() / pager.getHeight() : 1f;
        float cellX = grid.getX() + cell.getLeft();
        float cellY = grid.getY() + cell.getTop();
        float[] x = expand ? new float[] { cellX, pager.getLeft() } : new float[] { pager.getLeft(), cellX };
        float[] y = expand ? new float[] { cellY, pager.getTop() } : new float[] { pager.getTop(), cellY };
        float[] sx = expand ? new float[] { scaleX, 1f } : new float[] { 1f, scaleX };
        float[] sy = expand ? new float[] { scaleY, 1f } : new float[] { 1f, scaleY };
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(pager, View.X, x), ObjectAnimator.ofFloat(pager, View.Y, y),
                ObjectAnimator.ofFloat(pager, View.SCALE_X, sx), ObjectAnimator.ofFloat(pager, View.SCALE_Y, sy));
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        active = set;
        set.start();
    }
}
