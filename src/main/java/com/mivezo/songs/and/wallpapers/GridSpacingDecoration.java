package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Spaces the cells of a photo grid: each cell gets half the spacing on every side, so two cells
 * side by side are the whole spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // For example 8 dp at density 2 gives 8 px on each side; the cast drops any fraction.
        halfSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp / 2, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Cells at the grid's edge get only half the spacing to the list's edge.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
