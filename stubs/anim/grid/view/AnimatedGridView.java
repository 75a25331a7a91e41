/*
 * Stand-in for the drag-and-drop grid of a grid library whose artifact no registry serves;
 * written from the app's callers. scrollToPosition brings an item into view and picks it up:
 * while the finger moves, the item changes places with the one under it through the adapter's
 * moveItem, and lifting the finger drops it and, if it moved, tells the drop listener. reset
 * ends the drag.
 */
package anim.grid.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import grid.reorder.adapter.ReorderableAdapter;

public class AnimatedGridView extends GridView {
    private OnDropListener dropListener;
    private int dragPosition = INVALID_POSITION;
    private boolean moved = false;

    public AnimatedGridView(Context context) {
        super(context);
    }

    public AnimatedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    public void scrollToPosition(int position) {
        smoothScrollToPosition(position);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof ReorderableAdapter && ((ReorderableAdapter) adapter).isItemMovable(position)) {
            dragPosition = position;
            moved = false;
        }
    }

    public void reset() {
        dragPosition = INVALID_POSITION;
        moved = false;
    }

    public Animator createTranslationAnimator(View view, float startX, float endX, float startY, float endY) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY));
        return set;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                ReorderableAdapter adapter = (ReorderableAdapter) getAdapter();
                if (target != INVALID_POSITION && target != dragPosition && adapter.isItemMovable(target)) {
                    adapter.moveItem(dragPosition, target);
                    dragPosition = target;
                    moved = true;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean dropped = moved;
                reset();
                if (dropped && dropListener != null) {
                    dropListener.onDrop();
                }
                return true;
            }
            default:
                return true;
        }
    }
}
