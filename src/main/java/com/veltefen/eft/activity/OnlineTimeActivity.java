/*
 * Shows a grid service's online time and service number. buildIntent passes both as strings under
 * live_day and code.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.veltefen.eft.R;
import com.veltefen.eft.view.TitleLayout;

/**
 * 网格服务：显示服务的在线时长
 */
public class OnlineTimeActivity extends BaseActivity {

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_online_time;
    }

    @Override
    protected void setupUI() {
        ((TitleLayout) findViewById(R.id.title)).setTitleText("网格服务");
        ((TextView) findViewById(R.id.tv_live_time)).setText("在线时长：" + getIntent().getStringExtra("live_day"));
        ((TextView) findViewById(R.id.tv_code)).setText("服务编号：" + getIntent().getStringExtra("code"));
    }

    /**
     * A null value shows as the text null after its label, because string concatenation prints
     * null that way.
     */
    public static Intent buildIntent(Context context, String liveDay, String code) {
        Intent intent = new Intent(context, OnlineTimeActivity.class);
        intent.putExtra("live_day", liveDay);
        intent.putExtra("code", code);
        return intent;
    }
}
