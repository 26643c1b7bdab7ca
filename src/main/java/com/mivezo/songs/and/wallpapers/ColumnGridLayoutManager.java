/*
 * Grid layout manager that, in dual-pane mode, may raise its span count so that each column's
 * width comes close to the width a column would have across the whole screen. Attaching stores a
 * weak reference to the RecyclerView and recomputes the count. If the view has no width yet, a
 * one-shot global-layout listener defers the computation until layout. Every count set is mirrored
 * into columnCount, which is the starting point of each recomputation.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * Empty before attach and after detach; while empty, computeSpanCount returns its input
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    /**
     * Removes itself on the first global layout, so it runs once per registration, then applies
     * the count recomputed from columnCount.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(
            Context context,
            int spanCount
    ) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int oldCount) {

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            // Cannot figure out what to do: there is no recycler view,
            // so just return the original count
            return oldCount;
        } else if (recyclerView.getWidth() == 0) {

            // The width can be zero while the layout is not yet complete:
            // recompute once the layout has been done
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // Each zero-width call registers a fresh listener.
            observer.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return oldCount;
        } else {
            final Context context = recyclerView.getContext();
            if (!DisplayUtils.isDualPane(context)) {

                // not in dual-pane mode, so just return the original count
                return oldCount;
            } else {
                final int viewWidth = recyclerView.getWidth();

                final int screenWidth = DisplayUtils.getScreenWidth(context);
                // Example: screen 1200 px and oldCount 3 give a target cell of 400 px.
                final int screenCellWidth = (screenWidth / oldCount);
                int difference = 0;
                int newCount = oldCount;
                int smallestDifference = Integer.MAX_VALUE;
                int lastDifference = Integer.MAX_VALUE;
                // Try at most nine span counts, starting with the original one
                for (int i = 0; i < 9; ++i) {
                    // Counts only go up from oldCount, so the result is never below it.
                    final int count = oldCount + i;

                    // With a 1600 px view: count 3 gives 533 px (difference 133), count 4 gives
                    // 400 px (difference 0), and count 5 gives 320 px (difference 80).
                    difference = Math.abs((viewWidth / count) - screenCellWidth);

                    //
                    // Keep the span count with the smallest difference, and stop
                    // at the first indication that further span count increases
                    // are futile.
                    //
                    if (difference < smallestDifference) {
                        newCount = count;
                        smallestDifference = difference;
                    } else if (difference > lastDifference) {
                        // The difference grew since the last count, so larger counts only move
                        // away; in the example the loop stops at 5 and returns 4.
                        break;
                    }
                    lastDifference = difference;
                }

                return newCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // A detached view can no longer be measured, so later computations keep the count as it
        // is.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount equal to the applied count, which the listener and onAttachedToWindow
        // recompute from.
        columnCount = spanCount;
    }
}
