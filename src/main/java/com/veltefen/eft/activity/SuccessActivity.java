package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.view.TitleLayout;

/**
 * The end of a flow: success leads back to the home tab (after a phone change, to the login),
 * failure (with its description) back to the screen that started it.
 */
public class SuccessActivity extends BaseActivity {

    public static final int TYPE_CHANGE_PHONE = 1;
    public static final int TYPE_REGISTER = 2;
    public static final int TYPE_RESET_PIN = 5;

    // by type: 1 phone changed, 2 registered (PIN set), 3 upgraded by e.ID, 4 activated, 5 PIN reset
    private static final String[] NAMES = {"", "更换手机号", "e身份申请", "e身份升级", "e身份激活", "授权口令重置"};

    private int mType;
    private boolean isSuccess;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_success;
    }

    @Override
    protected void setupUI() {
        mType = getIntent().getIntExtra("type", TYPE_REGISTER);
        isSuccess = getIntent().getBooleanExtra("success", true);
        ((TitleLayout) findViewById(R.id.title)).setTitleText(NAMES[mType]);
        ((ImageView) findViewById(R.id.iv_result)).setImageResource(isSuccess ? R.drawable.icon_success : R.drawable.icon_error);
        ((TextView) findViewById(R.id.tv_result)).setText(NAMES[mType] + (isSuccess ? "成功" : "失败"));
        ((TextView) findViewById(R.id.tv_desc)).setText(getIntent().getStringExtra("desc"));
        Button done = findViewById(R.id.btn_done);
        done.setText(isSuccess ? "完成" : "返回");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (isSuccess) {
            if (mType == TYPE_CHANGE_PHONE) {
                // the stored phone is the old one: log out, so the login with the new one opens a new home
                SharedCache.getInstance(this).put(Constants.CACHE_LOGIN_PHONE, "");
                EidApplication.getInstance().exitApp();
                startActivity(LoginActivity.buildIntent(this));
                return;
            }
            EidFragment.isRefresh = true;
            startActivity(MainActivity.buildIntent(this, R.id.rb_eid));
        }
        finish();
    }

    public static Intent buildIntent(Context context, int type) {
        return buildIntent(context, type, true, null);
    }

    public static Intent buildIntent(Context context, int type, boolean success, String desc) {
        Intent intent = new Intent(context, SuccessActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("success", success);
        intent.putExtra("desc", desc);
        return intent;
    }
}
