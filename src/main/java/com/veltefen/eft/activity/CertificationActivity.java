/*
 * Shows one step fragment of the certification flow at a time in fl_container. The step comes from
 * the step extra, 1 when absent, and the fragment is handed the intent's biz_seqid. switchFragment
 * is public so another step can be shown later, and subclasses change which fragment serves each
 * step by overriding getStepFragment.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veltefen.eft.R;
import com.veltefen.eft.fragment.CertificationStep1Fragment;
import com.veltefen.eft.fragment.CertificationStep2Fragment;
import com.veltefen.eft.fragment.CertificationStep3Fragment;
import com.veltefen.eft.view.TitleLayout;

/**
 * 实名认证：1 拍摄身份证，2 人脸识别，3 设置授权口令
 */
public class CertificationActivity extends BaseActivity {

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_certification;
    }

    @Override
    protected void setupUI() {
        ((TitleLayout) findViewById(R.id.title)).setTitleText("实名认证");
        switchFragment(getIntent().getIntExtra("step", 1), getIntent().getStringExtra("biz_seqid"));
    }

    /**
     * Shows a new fragment of the step, given the biz_seqid of the step before.
     */
    public void switchFragment(int step, String bizSeqid) {
        Bundle args = new Bundle();
        args.putString("biz_seqid", bizSeqid);
        Fragment fragment = Fragment.instantiate(this, getStepFragment(step).getName(), args);
        // Replaces whichever step is showing; commitAllowingStateLoss lets this run even after
        // state is saved, though the change may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment).commitAllowingStateLoss();
    }

    protected Class<? extends Fragment> getStepFragment(int step) {
        if (step == 1) {
            return CertificationStep1Fragment.class;
        }
        // Any step other than 1 or 2 maps to step 3.
        return step == 2 ? CertificationStep2Fragment.class : CertificationStep3Fragment.class;
    }

    public static Intent buildIntent(Context context) {
        // Carries no extras, so the flow starts at step 1 with a null biz_seqid.
        return new Intent(context, CertificationActivity.class);
    }
}
