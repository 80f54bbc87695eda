// Replacement for BaseRecyclerViewAdapterHelper 2.x's BaseQuickAdapter (the library is not served):
// one item layout filled by convert(), one header view, an empty view shown when there is no data,
// a load-more footer that asks for the next page when it comes into view, and item clicks.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 0x111;
    private static final int TYPE_FOOTER = 0x222;
    private static final int TYPE_EMPTY = 0x555;
    private static final int LOAD_IDLE = 0;
    private static final int LOAD_LOADING = 1;
    private static final int LOAD_END = 2;

    private final int mLayoutResId;
    protected List<T> mData = new ArrayList<>();
    private View mHeaderView;
    private View mEmptyView;
    private boolean mEnableLoadMore = true;
    private int mLoadStatus = LOAD_IDLE;
    private RequestLoadMoreListener mLoadMoreListener;
    private RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    public BaseQuickAdapter(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        mLoadStatus = LOAD_IDLE;
        notifyDataSetChanged();
    }

    /**
     * Unlike the library, which notifies only the range of inserted items, this redraws the whole
     * list with notifyDataSetChanged.
     */
    public void addData(Collection<? extends T> data) {
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /** Sets the one header view. */
    public void addHeaderView(View header) {
        // The library stacks every added header in one header layout. Here a second call replaces
        // the first header, so getHeaderViewsCount never goes above 1.
        if (header == null) {
            // as the library's header layout does
            throw new IllegalArgumentException("Cannot add a null child view to a ViewGroup");
        }
        mHeaderView = header;
        notifyDataSetChanged();
    }

    public void removeAllHeaderView() {
        mHeaderView = null;
        notifyDataSetChanged();
    }

    public int getHeaderViewsCount() {
        return mHeaderView == null ? 0 : 1;
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        notifyDataSetChanged();
    }

    public void setEnableLoadMore(boolean enable) {
        mEnableLoadMore = enable;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mLoadMoreListener = listener;
        mRecyclerView = recyclerView;
    }

    /** This page is in; the footer asks for the next one when it shows again. */
    public void loadMoreComplete() {
        mLoadStatus = LOAD_IDLE;
        notifyDataSetChanged();
    }

    /** No more pages. */
    public void loadMoreEnd() {
        mLoadStatus = LOAD_END;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private boolean showEmpty() {
        return mData.isEmpty() && mEmptyView != null;
    }

    private boolean showFooter() {
        return mEnableLoadMore && mLoadMoreListener != null && !mData.isEmpty();
    }

    @Override
    public int getItemCount() {
        // Here the header stays above the empty view. The library by default shows the empty view
        // alone unless header-and-empty display is switched on.
        if (showEmpty()) {
            return getHeaderViewsCount() + 1;
        }
        return getHeaderViewsCount() + mData.size() + (showFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderViewsCount()) {
            return TYPE_HEADER;
        }
        if (showEmpty()) {
            return TYPE_EMPTY;
        }
        return position - getHeaderViewsCount() < mData.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            final K holder = (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition() - getHeaderViewsCount();
                    if (mOnItemClickListener != null && position >= 0) {
                        mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                    }
                }
            });
            return holder;
        }
        // header, empty and footer views are put into a holder-owned frame when bound
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return (K) new BaseViewHolder(frame);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_ITEM) {
            convert(holder, mData.get(position - getHeaderViewsCount()));
        } else if (type == TYPE_FOOTER) {
            // The library inflates a load-more view and also has a load-failed state. This footer
            // is a plain TextView with two fixed texts, and it has no failed state.
            TextView footer = new TextView(holder.itemView.getContext());
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(0, 24, 0, 24);
            footer.setText(mLoadStatus == LOAD_END ? "没有更多数据了" : "加载中...");
            put((FrameLayout) holder.itemView, footer);
            if (mLoadStatus == LOAD_IDLE) {
                mLoadStatus = LOAD_LOADING;
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadMoreListener.onLoadMoreRequested();
                    }
                });
            }
        } else {
            put((FrameLayout) holder.itemView, type == TYPE_HEADER ? mHeaderView : mEmptyView);
        }
    }

    private static void put(FrameLayout frame, View view) {
        if (view.getParent() == frame) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frame.removeAllViews();
        frame.addView(view);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }
}
