/*
 * Shows a fixed two-entry list of service tiles, seeded in the constructor, where the item string
 * only picks which background drawable fills each tile's root view.
 */
package com.veltefen.eft.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.veltefen.eft.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public ServiceAdapter(Context context) {
        super(R.layout.item_service);
        List<String> list = new ArrayList<>();
        list.add(new String("1"));
        list.add(new String("2"));
        setNewData(list);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        // The entry "2" gets the no-service image, while "1" and any other string set later get
        // the default thumbnail.
        if (item.equals("2")) {
            helper.getView(R.id.rootView).setBackgroundResource(R.drawable.icon_no_service1);
        } else {
            helper.getView(R.id.rootView).setBackgroundResource(R.drawable.icon_default_thumbnail1);
        }
    }
}
