/*
 * Binds each granted item to one row of item_granted, showing its app name and access time in two
 * text views; the rows come from whatever list the caller sets on the adapter.
 */
package com.veltefen.eft.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.veltefen.eft.R;
import com.veltefen.eft.entity.GrantedListEntity;

public class GrantedAdapter extends BaseQuickAdapter<GrantedListEntity.GrantedItem, BaseViewHolder> {

    public GrantedAdapter() {
        super(R.layout.item_granted);
    }

    @Override
    protected void convert(BaseViewHolder helper, GrantedListEntity.GrantedItem item) {
        helper.setText(R.id.tv_name, item.getAppName());
        helper.setText(R.id.tv_date, item.getAccTime());
    }
}
