/*
 * Hosts the three home tabs and swaps the content fragment whenever the tab radio group changes.
 * The tab comes from the tabId extra, both at creation and when a running instance gets a new
 * intent, with the e-ID tab as the default. When started without tabId, it asks the server for the
 * latest version. If the offered version compares higher than the installed one, it opens the
 * update screen and closes itself. Versions are compared numerically, segment by segment.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veltefen.eft.R;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.entity.UpdateInfoEntity;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.fragment.GrantedFragment;
import com.veltefen.eft.fragment.ServiceFragment;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;

/**
 * 首页：e身份、授权记录、服务三个标签。从桌面启动时先检查新版本
 */
public class MainActivity extends FragmentGroupActivity {

    private RadioGroup mTabGroup;

    public static Intent buildIntent(Context context, int tabId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tabId", tabId);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance: the activities above it close and
        // onNewIntent receives this intent, so the tab switches without creating a second home
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_main;
    }

    @Override
    protected void initPrimaryFragment() {
        mTabGroup = findViewById(R.id.rg_tab);
        mTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switchPrimaryFragment(checkedId);
            }
        });
        // Checking a button fires the listener set just above, and that listener loads the
        // fragment. The listener must be in place first, or the first tab would show nothing.
        mTabGroup.check(getIntent().getIntExtra("tabId", R.id.rb_eid));
        // 由升级界面返回时带 tabId，不再检查
        if (!getIntent().hasExtra("tabId")) {
            checkVersion();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest tabId for later reads.
        setIntent(intent);
        mTabGroup.check(intent.getIntExtra("tabId", R.id.rb_eid));
    }

    @Override
    protected Class<? extends Fragment> getPrimaryFragmentClass(int fragmentId) {
        // Any id other than the granted and service tabs maps to the e-ID fragment.
        if (fragmentId == R.id.rb_granted) {
            return GrantedFragment.class;
        } else if (fragmentId == R.id.rb_service) {
            return ServiceFragment.class;
        }
        return EidFragment.class;
    }

    @Override
    protected Bundle getPrimaryFragmentArguments(int fragmentId) {
        return null;
    }

    @Override
    protected int getPrimaryFragmentStubId() {
        return R.id.fl_content;
    }

    private void checkVersion() {
        JsonObject params = new JsonObject();
        params.addProperty("version", getVersionName());
        RetrofitUtils.createApi(EidApi.class).apkVersion(params.toString())
                .compose(RxHelper.<JsonObject>io_main())
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        // Gson maps the reply onto the entity by field name. An empty or missing
                        // version means no update is offered.
                        UpdateInfoEntity entity = new Gson().fromJson(jsonObject, UpdateInfoEntity.class);
                        if (!TextUtils.isEmpty(entity.getVersion()) && isNewer(entity.getVersion(), getVersionName())) {
                            startActivity(UpdateAppActivity.buildIntent(mContext, entity));
                            // Home finishes, so only the update screen remains.
                            finish();
                        }
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                    }
                });
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package falls back to "0", which any offered version with a non-zero
            // segment beats.
            return "0";
        }
    }

    /**
     * 逐段比较数字版本号，如 1.2.10 比 1.2.9 新
     */
    static boolean isNewer(String offered, String current) {
        // split takes a regex, so the dot is escaped. A bare "." would match every character.
        String[] a = offered.split("\\.");
        String[] b = current.split("\\.");
        // The shorter version is padded with zeros. Example: 2.0 against 1.9.9 stops at the first
        // segment because 2 > 1. Example: 1.2 against 1.2.0 compares 1=1, 2=2 and 0=0, and falls
        // through.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal versions are not newer, so the installed version never triggers an update.
        return false;
    }

    private static int parse(String part) {
        // Non-digits are dropped, so "3-beta" reads as 3 and "rc" as 0. A segment with more digits
        // than an int holds makes parseInt throw.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
