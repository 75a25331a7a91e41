package com.dalrolia.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.dalrolia.player.VideoPlayer;

/**
 * View animations of the viewers, and the volume ramp of a video player. Each runs for the given milliseconds and then runs end, which
 * may be null. A view that animates out is left INVISIBLE; one that animates in is made VISIBLE
 * first.
 */
public class ViewAnimUtils {
    /** Slide direction UP; any other value moves the view down. */
    private static final int UP = 1;

    public static void fadeIn(View view, int duration, Runnable end) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        run(view.animate().alpha(1f), duration, end, null);
    }

    public static void fadeOut(View view, int duration, Runnable end) {
        run(view.animate().alpha(0f), duration, end, view);
    }

    /**
     * Turns the view edge-on around its vertical axis (in false), or back from edge-on (in true).
     */
    public static void flip(View view, boolean in, int duration, Runnable end) {
        if (in) {
            view.setRotationY(-90f);
            view.setVisibility(View.VISIBLE);
        }
        run(view.animate().rotationY(in ? 0f : 90f), duration, end, null);
    }

    /**
     * Moves the view by its height, up (direction 1) or down (2): in from the opposite side to its
     * place, or out of its place.
     */
    public static void slide(View view, int direction, boolean in, int duration, Runnable end) {
        float offset = direction == UP ? -view.getHeight() : view.getHeight();
        if (in) {
            view.setTranslationY(-offset);
            view.setVisibility(View.VISIBLE);
            run(view.animate().translationY(0f), duration, end, null);
        } else {
            run(view.animate().translationY(offset), duration, end, view);
        }
    }

    /**
     * Moves the view to the given translation.
     */
    public static void translate(View view, float x, float y, int duration, Runnable end) {
        run(view.animate().translationX(x).translationY(y), duration, end, null);
    }

    /**
     * Ramps the player's volume up (in true) or down to silence.
     */
    public static void rampVolume(final VideoPlayer player, boolean in, int duration, final Runnable end) {
        ValueAnimator ramp = in ? ValueAnimator.ofFloat(0f, 1f) : ValueAnimator.ofFloat(1f, 0f);
        ramp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float volume = (Float) animation.getAnimatedValue();
                player.setVolume(volume, volume);
            }
        });
        ramp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) {
                    end.run();
                }
            }
        });
        ramp.setDuration(duration).start();
    }

    private static void run(ViewPropertyAnimator animator, int duration, final Runnable end, final View hide) {
        animator.setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hide != null) {
                    hide.setVisibility(View.INVISIBLE);
                }
                if (end != null) {
                    end.run();
                }
            }
        }).start();
    }
}
