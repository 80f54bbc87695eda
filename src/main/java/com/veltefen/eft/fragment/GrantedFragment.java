/*
 * Shows the signed-in user's authorization records as a paged list with a header row. The view is
 * built in onCreateView, then setupUI reads the cached login phone and sets up the list and
 * adapter. Each doRefresh posts the phone, the device IMEI and the page to grantedRecordList.
 * EidSubscriber then routes the reply to onSuccess or onError(BaseInfoEntity). The page counter,
 * adapter, header and empty view are shared with BaseListFragment, and every callback either ends
 * the pull-to-refresh or advances paging.
 */
package com.veltefen.eft.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.veltefen.baselib.baseAdapter.RecyclerViewDivider;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.DimensionPixelUtil;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.adapter.GrantedAdapter;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.entity.GrantedListEntity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.ToastUtils;
import com.veltefen.eft.view.TitleLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>描述：</p>授权记录
 */
public class GrantedFragment extends BaseListFragment {

    /**
     * Read once in setupUI; an empty string is used when no login phone is cached.
     */
    private String phone;

    @BindView(R.id.title)
    TitleLayout title;
    @BindView(R.id.rootView)
    LinearLayout rootView;

    /**
     * Holds the items from the last first-page load only; load-more pages go straight into the
     * adapter and are not added here.
     */
    private List<GrantedListEntity.GrantedItem> mData;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_granted, null);
        ButterKnife.bind(this, view);
        setupUI();
        return view;
    }

    /**
     * initList and initAdapter must run first because the header is inflated into mRecyclerView
     * and attached to mAdapter.
     */
    private void setupUI() {
        phone = SharedCache.getInstance(EidApplication.getInstance()).get(Constants.CACHE_LOGIN_PHONE, "");
        initList();
        initAdapter();
        // Inflated with attachToRoot false so the adapter, not the RecyclerView, owns the header;
        // it is kept in mHeaderView so it can be added back after an empty result removes it.
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.header_granted, mRecyclerView, false);
        mAdapter.addHeaderView(mHeaderView);
        mRecyclerView.setAdapter(mAdapter);
    }



    /**
     * page is the count of pages already loaded, so the request asks for page + 1: with page 0 and
     * take 10 it sends pagenum "1" and pagesize "10".
     */
    @Override
    protected void doRefresh(final boolean isLoadMore) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phone_num", phone);
        jsonObject.addProperty("terminal_id", DevicesUtils.getImei(getContext()));
        jsonObject.addProperty("pagenum", String.valueOf(page + 1));
        jsonObject.addProperty("pagesize", String.valueOf(take));
        RetrofitUtils.createApi(EidApi.class)
                .grantedRecordList(jsonObject.toString())
                .compose(RxHelper.<JsonObject>io_main())
                .subscribe(new EidSubscriber() {
                    // Ends the refresh indicator after a successful stream; onSuccess itself never
                    // calls refreshComplete.
                    @Override
                    public void onCompleted() {
                        mPtrFrame.refreshComplete();
                    }

                    // super.onError prints the stack trace; the list is left as it was.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mPtrFrame.refreshComplete();
                    }

                    @Override
                    public void onSuccess(JsonObject object) {
                        GrantedListEntity entity = new GrantedListEntity(object);
                        // A first-page load replaces the whole list; an empty or missing list
                        // hides the header and shows mEmptyView instead.
                        if (!isLoadMore) {
                            if (entity != null)
                                mData = entity.getGrantedItemList();
                            if (mData == null || mData.size() == 0) {
                                mAdapter.removeAllHeaderView();
                                mAdapter.setEmptyView(mEmptyView);
                                mAdapter.setNewData(new ArrayList<GrantedListEntity.GrantedItem>());
                            } else {
                                // Adds the header back only if an earlier empty result removed it,
                                // so it is never added twice.
                                if (mAdapter.getHeaderViewsCount() == 0)
                                    mAdapter.addHeaderView(mHeaderView);
                                mAdapter.setNewData(mData);
                                page++;
                            }
                        } else {
                            // Example with take 10: a page of 4 items is added and 4 < 10 calls
                            // loadMoreEnd; a full page of 10 calls loadMoreComplete so more can be
                            // requested.
                            if (entity != null && entity.getGrantedItemList() != null) {
                                page++;
                                if (entity.getGrantedItemList().size() == 0 || entity.getGrantedItemList().size() < take) {
                                    mAdapter.addData(entity.getGrantedItemList());
                                    mAdapter.loadMoreEnd();
                                } else {
                                    mAdapter.addData(entity.getGrantedItemList());
                                    mAdapter.loadMoreComplete();
                                }
                            }
                        }

                    }

                    // A reply whose result is not "Y" clears the list and shows the empty view,
                    // for a load-more request as well as a refresh.
                    @Override
                    public void onError(BaseInfoEntity entity) {
                        mPtrFrame.refreshComplete();
                        ToastUtils.shortToast(entity.getResult_desc());
                        mAdapter.removeAllHeaderView();
                        mAdapter.setEmptyView(mEmptyView);
                        mAdapter.setNewData(new ArrayList<GrantedListEntity.GrantedItem>());
                    }
                });

    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    protected BaseQuickAdapter getAdapter() {
        return new GrantedAdapter();
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
       RecyclerViewDivider divider = new RecyclerViewDivider(getContext(), LinearLayoutManager.VERTICAL,
                (int)DimensionPixelUtil.dip2px(getContext(), 8), getResources().getColor(R.color.color7));
        // One header and no footer, matching the single header view added in setupUI.
        divider.setHeaderAndFooterCount(1, 0);
        return divider;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
