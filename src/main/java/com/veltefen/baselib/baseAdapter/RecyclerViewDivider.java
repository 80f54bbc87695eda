/*
 * Draws a colored bar below each list item that sits between the header and footer ranges.
 * getItemOffsets reserves mDividerHeight pixels under those items, and onDraw fills exactly that
 * strip. Both ask hasDivider, so the reserved space and the painted bars stay in step, and both
 * read the counts held by setHeaderAndFooterCount.
 */
package com.veltefen.baselib.baseAdapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表分割线：相邻条目之间的色条，头部和尾部条目不画
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private final int mDividerHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mHeaderCount;
    private int mFooterCount;

    /**
     * For vertical lists only: every caller passes LinearLayoutManager.VERTICAL as orientation.
     */
    public RecyclerViewDivider(Context context, int orientation, int dividerHeight, int dividerColor) {
        mDividerHeight = dividerHeight;
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Both counts start at 0, so every item gets a bar until this is called; new counts apply at
     * the next layout and draw.
     */
    public void setHeaderAndFooterCount(int headerCount, int footerCount) {
        mHeaderCount = headerCount;
        mFooterCount = footerCount;
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // With 2 headers, 1 footer and 10 items, positions 2 to 8 get a bar. A child being removed
        // reports position -1, falls below the header range and gets none.
        return position >= mHeaderCount && position < count - mFooterCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else {
            // Only the bottom is offset, and that is the strip onDraw paints.
            outRect.set(0, 0, 0, mDividerHeight);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            // The bar starts at the child's bottom edge, which is the strip reserved in
            // getItemOffsets.
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + mDividerHeight, mPaint);
        }
    }
}
