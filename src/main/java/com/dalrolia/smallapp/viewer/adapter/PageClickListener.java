/*
 * Forwards a click on the subsampling page view to the adapter's context when it implements
 * CompletionListener; otherwise the click does nothing.
 */
package com.dalrolia.smallapp.viewer.adapter;

import android.view.View;

import com.dalrolia.smallapp.viewer.listener.CompletionListener;

class PageClickListener implements View.OnClickListener  {
	final CursorPagerAdapter pager;

	PageClickListener(CursorPagerAdapter pager) {
		this.pager = pager;
	}

	@Override
	public void onClick(View view) {
		if (pager.context instanceof CompletionListener) {
			((CompletionListener) pager.context).onComplete();
		}
	}
}
