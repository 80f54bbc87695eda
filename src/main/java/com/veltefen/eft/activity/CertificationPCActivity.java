/*
 * Reuses the certification screen with a different step mapping: step 2 shows the PC fragment, and
 * every other step, 1 included, shows step 3.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.veltefen.eft.fragment.CertificationStep3Fragment;
import com.veltefen.eft.fragment.CertificationStepPC2Fragment;

/**
 * 电脑端扫码注册：从第2步人脸识别开始，第3步设置授权口令
 */
public class CertificationPCActivity extends CertificationActivity {

    @Override
    protected Class<? extends Fragment> getStepFragment(int step) {
        return step == 2 ? CertificationStepPC2Fragment.class : CertificationStep3Fragment.class;
    }

    public static Intent buildIntent(Context context, String bizSeqid) {
        Intent intent = new Intent(context, CertificationPCActivity.class);
        // Starts at step 2 and passes the given biz_seqid to it.
        intent.putExtra("step", 2);
        intent.putExtra("biz_seqid", bizSeqid);
        return intent;
    }
}
