/*
 * A RecyclerView that lets go of its adapter each time it is detached from a window. The three
 * constructors only pass through to RecyclerView's.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views while the adapter is cleared,
		// so a detached view keeps no adapter.
		swapAdapter(null, true);
	}
}
