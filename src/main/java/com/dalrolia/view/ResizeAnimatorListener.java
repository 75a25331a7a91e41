/*
 * Keeps ResizableGridView.animating true while a column-resize AnimatorSet runs and false once it
 * ends or is cancelled, writing the flag under the grid's lock. While the flag is set,
 * refreshColumnSizes neither records positions nor calls setColumnWidth.
 */
package com.dalrolia.view;

import android.animation.Animator;

import com.dalrolia.util.Logger;

class ResizeAnimatorListener implements Animator.AnimatorListener {
	final ResizableGridView owner;
	ResizeAnimatorListener(ResizableGridView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
		synchronized (owner) {
			owner.animating = true;
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		synchronized (owner) {
			owner.animating = false;
		}
		Logger.debug("ANIMRESIZE: Releasing after Animation");
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		synchronized (owner) {
			owner.animating = false;
		}
		Logger.debug("ANIMRESIZE: Releasing after Cancel");
	}
}
