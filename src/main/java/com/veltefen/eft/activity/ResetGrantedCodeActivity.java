/*
 * Hosts one CertificationStep3Fragment in reset mode inside fl_contain, handing it the biz_seqid
 * extra from the launching intent.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veltefen.eft.R;
import com.veltefen.eft.fragment.CertificationStep3Fragment;

/**
 * 描述：重置签名密码
 */
public class ResetGrantedCodeActivity extends FragmentGroupActivity {
    public static final int FROM_SETTING = 1;
    public static final int FROM_PIN = 2;
    public static final int FROM_RESET = 3;
    /**
     * Static, so one value is shared by every instance and outlives each activity; it starts as
     * FROM_SETTING.
     */
    public static int from = FROM_SETTING;
    @Override
    protected void initPrimaryFragment() { switchPrimaryFragment(0); }

    @Override
    protected Class<? extends Fragment> getPrimaryFragmentClass(int fragmentId) { return CertificationStep3Fragment.class; }

    @Override
    protected Bundle getPrimaryFragmentArguments(int fragmentId) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", CertificationStep3Fragment.TYPE_RESET);
        // If the intent was not built by buildIntent, getStringExtra yields null, and null is
        // passed on as biz_seqid.
        bundle.putString("biz_seqid",getIntent().getStringExtra("biz_seqid"));
        return bundle;
    }

    @Override
    protected int getPrimaryFragmentStubId() {
        return R.id.fl_contain;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_reset_granted_code;
    }

    public static Intent buildIntent(Context context,String seqId){
        Intent intent=new Intent(context,ResetGrantedCodeActivity.class);
        intent.putExtra("biz_seqid",seqId);
        return intent;
    }
}
