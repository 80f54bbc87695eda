/*
 * Surrounds every list item with leftRight pixels on each side and topBottom pixels above and
 * below, then paints those margins in one color by drawing a rectangle around each child before
 * the children draw.
 */
package com.veltefen.baselib.baseAdapter.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 条目四周留白（左右 leftRight，上下 topBottom），留白填充颜色
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int mLeftRight;
    private final int mTopBottom;
    private final Paint mPaint = new Paint();

    public SpacesItemDecoration(int leftRight, int topBottom, int color) {
        mLeftRight = leftRight;
        mTopBottom = topBottom;
        mPaint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item reserves its own margins, so rows end up 2 × topBottom apart, e.g. 20 pixels
        // for a topBottom of 10.
        outRect.set(mLeftRight, mTopBottom, mLeftRight, mTopBottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // children draw over this, so only the spaces keep the color
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The rectangle is the child's bounds grown by the offsets.
            c.drawRect(child.getLeft() - mLeftRight, child.getTop() - mTopBottom,
                    child.getRight() + mLeftRight, child.getBottom() + mTopBottom, mPaint);
        }
    }
}
