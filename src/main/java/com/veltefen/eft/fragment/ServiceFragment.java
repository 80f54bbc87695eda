/*
 * Shows a fixed grid of service entries in two columns, with no paging and no network load.
 * onCreateView binds the view, and setupUI sets up the list and adapter. It turns load-more off
 * and handles item clicks. Tapping the first entry opens a WebActivity page, but only once the
 * cached user info carries an eID grade. Pull-to-refresh does nothing but close its indicator.
 */
package com.veltefen.eft.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.veltefen.baselib.baseAdapter.decoration.SpacesItemDecoration;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.DimensionPixelUtil;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.activity.WebActivity;
import com.veltefen.eft.adapter.ServiceAdapter;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.ToastUtils;

/**
 * <p>描述：</p>服务项界面
 */
public class ServiceFragment extends BaseListFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service, null);
        ButterKnife.bind(this, view);
        setupUI();
        return view;
    }

    private void setupUI() {
        initList();
        initAdapter();
        // Load-more is switched off here and isLoadMore also returns false, so the adapter never
        // asks for another page.
        mAdapter.setEnableLoadMore(false);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Only position 0 reacts to a tap; taps on other positions do nothing.
                if (position == 0){
                    // A missing user info or an empty eid_grade shows a toast and stops before the
                    // page is opened.
                    if(EidApplication.getInstance().getUserInfo() == null || TextUtils.isEmpty(EidApplication.getInstance().getUserInfo().getEid_grade())){
                        ToastUtils.shortToast("您当前身份为C级，升级到B级后才可查看。");
                        return;
                    }
                    // The page URL carries the cached login phone and the device IMEI as phone_num
                    // and terminal_id query parameters; the phone falls back to an empty string.
                    startActivity(WebActivity.buildIntent(mContext, "https://portal.example:8080/ehouse/vals/city/service/index.do?phone_num="
                            + SharedCache.getInstance(getContext()).get(Constants.CACHE_LOGIN_PHONE,"") +
                            "&terminal_id=" + DevicesUtils.getImei(getContext()), false));
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void doRefresh(boolean isLoadMore) {
        // Nothing is fetched, so the refresh indicator is closed at once.
        mPtrFrame.refreshComplete();
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new GridLayoutManager(getContext(), 2);
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        // Item spacing is 8dp and 5dp converted to pixels, drawn in the bg1 color.
        return new SpacesItemDecoration((int) DimensionPixelUtil.dip2px(getContext(), 8),
                (int) DimensionPixelUtil.dip2px(getContext(), 5), getResources().getColor(R.color.bg1));
    }

    @Override
    protected BaseQuickAdapter getAdapter() {
        return new ServiceAdapter(getContext());
    }

    @Override
    protected boolean isLoadMore() {
        return false;
    }
}
