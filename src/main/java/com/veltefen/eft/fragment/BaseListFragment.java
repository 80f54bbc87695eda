/*
 * Base for lists with a pull-down header and optional paging. initList wires the layout manager,
 * the decoration, the header and an empty view, and hands the frame to a refresh helper.
 * initAdapter takes the subclass adapter and registers load-more unless isLoadMore returns false.
 * Subclasses supply the four abstract parts and advance page themselves, using take as the page
 * size.
 */
package com.veltefen.eft.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.veltefen.eft.R;
import com.veltefen.eft.utils.UIUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 下拉刷新、上拉加载的列表：下拉时 doRefresh(false)（从第一页起），到底时 doRefresh(true)
 */
public abstract class BaseListFragment extends BaseFragment {

    @BindView(R.id.ptr_frame)
    PtrFrameLayout mPtrFrame;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    protected BaseQuickAdapter mAdapter;
    protected View mHeaderView;
    protected View mEmptyView;
    // 已加载的页数, 每页条数
    protected int page = 0;
    protected int take = 10;

    protected void initList() {
        mRecyclerView.setLayoutManager(getLayoutManager());
        mRecyclerView.addItemDecoration(getItemDecoration());
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getContext());
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        // Inflated with the list as parent only for its layout params, and left unattached.
        mEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_empty, mRecyclerView, false);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // page is reset before doRefresh, so a pull always restarts from the first page.
                // Load-more leaves page for the subclass to advance.
                page = 0;
                doRefresh(false);
            }
        });
        UIUtils.postDelayRefresh(mPtrFrame);
    }

    protected void initAdapter() {
        // Call after the views are bound, because load-more attaches to mRecyclerView.
        mAdapter = getAdapter();
        if (isLoadMore()) {
            mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    doRefresh(true);
                }
            }, mRecyclerView);
        }
    }

    /**
     * Override with false for lists that never load further pages.
     */
    protected boolean isLoadMore() {
        return true;
    }

    protected abstract void doRefresh(boolean isLoadMore);

    protected abstract RecyclerView.LayoutManager getLayoutManager();

    protected abstract RecyclerView.ItemDecoration getItemDecoration();

    protected abstract BaseQuickAdapter getAdapter();
}
