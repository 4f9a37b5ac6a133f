/*
 * Reserves a strip below each row in getItemOffsets and paints that strip in onDraw. Both use the
 * same mHeight, so the line exactly fills the gap the layout leaves.
 */
package com.meiqia.client.ui.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin grey line under every row of a vertical list.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private static final int DIVIDER_COLOR = 0xFFE0E0E0;
    private final Paint mPaint = new Paint();
    private final int mHeight;

    /**
     * The height rounds half the density: density 3 gives 1.5, which rounds to 2 px. Density 0.75
     * gives 0.375, which rounds to 0 and is raised to 1 px.
     */
    public DividerDecoration(Context context) {
        mPaint.setColor(DIVIDER_COLOR);
        // Half a dp, at least one pixel.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's width inside its horizontal padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
