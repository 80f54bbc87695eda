/*
 * Offers two ways to apply for an e-ID: photographing the ID card, which opens the certification
 * flow, or scanning a QR code shown on a PC. The scan screen is started for a result. When it
 * returns OK, the scanned text goes to the server, and a reply carrying biz_seqid opens the PC
 * certification flow and closes this chooser.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.veltefen.eft.R;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.view.TitleLayout;

/**
 * 选择申请e身份的方式：身份证拍照、扫描电脑端二维码
 */
public class RegisterWayActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_register_way;
    }

    @Override
    protected void setupUI() {
        ((TitleLayout) findViewById(R.id.title)).setTitleText("申请e身份");
        findViewById(R.id.btn_way_photo).setOnClickListener(this);
        findViewById(R.id.btn_way_pc).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_way_photo:
                startActivity(CertificationActivity.buildIntent(this));
                break;
            case R.id.btn_way_pc:
                // This request code is matched in onActivityResult to pick out the scan result.
                startActivityForResult(ScanActivity.buildIntent(this), Constants.REQUEST_CODE_SCAN_QR_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or another request code does nothing. data is read only after the scan
        // returned OK, which always comes with an intent.
        if (requestCode == Constants.REQUEST_CODE_SCAN_QR_CODE && resultCode == RESULT_OK) {
            // the QR code the PC browser shows carries the registration token
            RetrofitUtils.createApi(EidApi.class).registerScan(data.getStringExtra("result_string"), phone)
                    .compose(RxHelper.io_main(getLoadingDialog()))
                    .subscribe(new EidSubscriber() {
                        @Override
                        public void onSuccess(JsonObject object) {
                            // The biz_seqid from the reply carries the registration into the PC
                            // certification steps.
                            startActivity(CertificationPCActivity.buildIntent(mContext, object.get("biz_seqid").getAsString()));
                            finish();
                        }

                        @Override
                        public void onError(BaseInfoEntity entity) {
                            // On error the chooser stays open, so the user can scan again or take
                            // the photo way.
                            showToast(entity.getResult_desc());
                        }
                    });
        }
    }

    public static Intent buildIntent(Context context) {
        return new Intent(context, RegisterWayActivity.class);
    }
}
