package com.privoto.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Every detach clears the adapter, so a reattached instance shows nothing until a new adapter is
 * set.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Drop the adapter so it isn't held once the view leaves the window
		swapAdapter(null, true);
	}
}
