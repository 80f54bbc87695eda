/*
 * Lets a user retry a failed face check and sends the captured portrait to one of four server
 * calls, chosen by the type extra that setupUI reads. The parent CmpActivity asks
 * getRequestObservale for the request and then calls onLiveBodySuccess or onLiveBodyFail. All
 * three branch on the same mType, so setupUI must run before any of them. On success the flow
 * moves on to the SMS check, the PIN reset, the caller's result or the success screen. On failure
 * a certification hands back to its caller, while the other types stay here for another try.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.eft.R;
import com.veltefen.eft.fragment.CmpActivity;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.UIUtils;
import com.veltefen.eft.view.TitleLayout;

import rx.Observable;

/**
 * After a failed live-body check: lets the user try again through the same check and portrait
 * upload as the caller's flow (type 0 change phone, 1 forgot PIN, 2 certification, 3 activation).
 */
public class LiveBodyActivity extends CmpActivity implements View.OnClickListener {

    /**
     * Flow codes sent as the type extra. An unknown value is sent and answered like certification,
     * but on failure it keeps this screen like types 0, 1 and 3.
     */
    public static final int TYPE_CHANGE_PHONE = 0;
    public static final int TYPE_FORGET_PIN = 1;
    public static final int TYPE_CERTIFICATION = 2;
    public static final int TYPE_ACTIVATE = 3;

    private String mBizSeqid;
    private int mType;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_live_body;
    }

    @Override
    public void setupUI() {
        super.setupUI();
        // Both extras come from buildIntent. A missing type defaults to certification. A missing
        // biz_seqid stays null, and Gson adds it as a JSON null in every request except forgot
        // PIN.
        mBizSeqid = getIntent().getStringExtra("biz_seqid");
        mType = getIntent().getIntExtra("type", TYPE_CERTIFICATION);
        ((TitleLayout) findViewById(R.id.title)).setTitleText("人脸识别");
        findViewById(R.id.btn_retry).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tap on retry starts the face capture again through the shared UI helper.
        UIUtils.openLiveBodyActivity(this);
    }

    @Override
    protected Observable<JsonObject> getRequestObservale(String portrait) {
        // The JSON body always carries the portrait. Forgot PIN adds phone, device id and SMS code
        // and returns before biz_seqid is added. Activation adds biz_seqid, phone and device id.
        // Change phone and certification send only portrait and biz_seqid. Example: type 3 gives
        // portrait, biz_seqid, phone_num and terminal_id, and calls doActive.
        JsonObject params = new JsonObject();
        params.addProperty("portrait", portrait);
        if (mType == TYPE_FORGET_PIN) {
            params.addProperty("phone_num", SharedCache.getInstance(this).get(Constants.CACHE_LOGIN_PHONE, ""));
            params.addProperty("terminal_id", DevicesUtils.getImei(this));
            // Read from the intent that opened this screen. If it is absent, getStringExtra gives
            // null and it is sent as JSON null.
            params.addProperty("sms_code", getIntent().getStringExtra("sms_code"));
            return RetrofitUtils.createApi(EidApi.class).forgotPinCmp(params.toString());
        }
        params.addProperty("biz_seqid", mBizSeqid);
        if (mType == TYPE_ACTIVATE) {
            params.addProperty("phone_num", SharedCache.getInstance(this).get(Constants.CACHE_LOGIN_PHONE, ""));
            params.addProperty("terminal_id", DevicesUtils.getImei(this));
            return RetrofitUtils.createApi(EidApi.class).doActive(params.toString());
        }
        if (mType == TYPE_CHANGE_PHONE) {
            return RetrofitUtils.createApi(EidApi.class).changePhonePortraitCmp(params.toString());
        }
        return RetrofitUtils.createApi(EidApi.class).registerPortraitCmp(params.toString());
    }

    @Override
    protected void onLiveBodySuccess(JsonObject jsonObject) {
        // Activation ends here. It flags the e-ID tab to reload and shows success type 4
        // (activated), and it returns before reading biz_seqid, so the activation reply need not
        // carry one.
        if (mType == TYPE_ACTIVATE) {
            EidFragment.isRefresh = true;
            startActivity(SuccessActivity.buildIntent(this, 4));
            finish();
            return;
        }
        // Every other flow continues with the biz_seqid from the reply. If the reply lacks it,
        // get() returns null and getAsString throws.
        String bizSeqid = jsonObject.get("biz_seqid").getAsString();
        if (mType == TYPE_CHANGE_PHONE) {
            startActivity(SmsCheckActivity.buildIntent(this, bizSeqid, SmsCheckActivity.TYPE_CHANGE_PHONE));
        } else if (mType == TYPE_FORGET_PIN) {
            startActivity(ResetGrantedCodeActivity.buildIntent(this, bizSeqid));
        } else {
            // Certification, and any unknown type, hands the new biz_seqid and isSuccess true back
            // to the activity that started this one for a result.
            setResult(RESULT_OK, new Intent().putExtra("isSuccess", true).putExtra("biz_seqid", bizSeqid));
        }
        finish();
    }

    @Override
    protected void onLiveBodyFail(Throwable e) {
        // Only certification gives up here. The other flows keep this screen with a retry hint, so
        // the user can press retry again.
        if (mType == TYPE_CERTIFICATION) {
            // the certification starts again from the ID-card photos
            setResult(RESULT_OK, new Intent().putExtra("isSuccess", false));
            finish();
        } else {
            ((TextView) findViewById(R.id.tv_tip)).setText("人脸识别未通过，请重新识别");
        }
    }

    public static Intent buildIntent(Context context, String bizSeqid, int type) {
        Intent intent = new Intent(context, LiveBodyActivity.class);
        intent.putExtra("biz_seqid", bizSeqid);
        intent.putExtra("type", type);
        return intent;
    }
}
