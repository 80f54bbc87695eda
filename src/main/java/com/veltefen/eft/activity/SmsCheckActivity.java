/*
 * Verifies a phone number by SMS code for two flows, chosen by the "type" extra. For
 * TYPE_CHANGE_PHONE the user types a new number and requests a code for it. The action button then
 * sends biz_seqid, the new number and the code to change the phone. For TYPE_FORGET_PASSWORD the
 * cached login phone is shown, and after a code is requested the action button opens the live-body
 * check; the portrait request built here carries the same code, and its success opens the reset
 * screen with the returned biz_seqid. isSendCode and code tie the steps together: a code must be
 * requested before submission, and the entered code is captured at submit time for the later
 * requests.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.CommonUtils;
import com.veltefen.eft.R;
import com.veltefen.eft.dialog.TipDialog;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.fragment.CmpActivity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.NetCode;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.PhoneNumberTextWatcher;
import com.veltefen.eft.utils.ToastUtils;
import com.veltefen.eft.utils.UIUtils;
import com.veltefen.eft.view.TitleLayout;
import com.veltefen.eft.view.VerificationCodeButton;
import com.google.gson.JsonObject;

import java.util.List;

import rx.Observable;

public class SmsCheckActivity extends CmpActivity {

    /**
     * Values of the "type" extra; buildIntent writes it and setupUI reads it, with
     * TYPE_CHANGE_PHONE as the default.
     */
    public static final int TYPE_CHANGE_PHONE = 0;
    public static final int TYPE_FORGET_PASSWORD = 1;

    /**
     * Becomes true when a code request starts and is set false only in setupUI; checkCardAllMsg
     * reads it together with the button countdown to tell "not yet requested" from "expired".
     */
    private boolean isSendCode = false;
    private String mSqid;
    private TipDialog mTipDialog;
    private int type;
    /**
     * Code typed by the user, captured in checkCardAllMsg; doChangePhone, getRequestObservale and
     * onLiveBodyFail all send it, so it must be read before any of them run.
     */
    private String code;

    @BindView(R.id.title)
    TitleLayout mTitleView;
    @BindView(R.id.et_phone)
    EditText mPhoneView;
    @BindView(R.id.tv_get_codes)
    VerificationCodeButton mGetCodesBtn;
    @BindView(R.id.et_codes)
    EditText mCodeView;
    @BindView(R.id.tv_phone)
    TextView mPhoneTextView;
    @BindView(R.id.tv_tip)
    TextView mTipView;
    @BindView(R.id.modifyPhoneBtn)
    Button mActionBtn;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_change_phone2;
    }

    @Override
    public void setupUI() {
        super.setupUI();
        setIsSendCode(false);
        mSqid = getIntent().getStringExtra("biz_seqid");
        // A missing extra falls back to the change-phone flow; a value other than 0 or 1 leaves
        // both phone views as the layout defines them.
        type = getIntent().getIntExtra("type", TYPE_CHANGE_PHONE);
        if (type == TYPE_CHANGE_PHONE) {
            mTitleView.setTitleText("更换手机号");
            mPhoneTextView.setVisibility(View.GONE);
            mPhoneView.setVisibility(View.VISIBLE);
            mPhoneView.addTextChangedListener(new PhoneNumberTextWatcher(mPhoneView));
        } else if (type == TYPE_FORGET_PASSWORD) {
            mTitleView.setTitleText("验证手机号");
            mPhoneTextView.setVisibility(View.VISIBLE);
            // Shows the cached login phone formatted, or an empty string when none is cached; this
            // flow has no editable number.
            mPhoneTextView.setText(CommonUtils.formatPhoneNumb(SharedCache.getInstance(this).get(Constants.CACHE_LOGIN_PHONE, "")));
            mPhoneView.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.tv_get_codes, R.id.modifyPhoneBtn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_get_codes:
                // checkToVerifyCode returns true when the input is rejected, so the request is
                // sent only on false; the tip is hidden first to clear an earlier error.
                if (!checkToVerifyCode()) {
                    this.mTipView.setVisibility(View.GONE);
                    // The inherited phone field holds the number checkToVerifyCode has just
                    // stripped of spaces in the change-phone flow; the forget-password flow does
                    // not set it here.
                    getVerifyCode(this.phone);
                }
                break;
            case R.id.modifyPhoneBtn:
                checkCardAllMsg();
                break;
        }
    }

    /**
     * Returns true to cancel. Only the change-phone flow is checked: spaces are removed, so "1 23
     * 45" becomes "12345". An empty number raises a toast, and a number that fails
     * CommonUtils.isMobileNO shows the tip; either case moves focus to the input. Any other type
     * returns false.
     */
    private boolean checkToVerifyCode() {
        boolean cancel = false;
        View focusView = null;
        if (type == TYPE_CHANGE_PHONE) {
            phone = mPhoneView.getText().toString();
            if (!TextUtils.isEmpty(phone)) {
                phone = phone.replace(" ", "");
            }
            focusView = this.mPhoneView;
            if (TextUtils.isEmpty(phone)) {
                cancel = true;
                ToastUtils.shortToast("请输入要更换的电话号码");
            }
            if (!CommonUtils.isMobileNO(phone)) {
                this.mTipView.setVisibility(View.VISIBLE);
                this.mTipView.setText("*请输入正确的手机号码");
                cancel = true;
            }
        }
        // focusView is non-null whenever cancel is true, because both are set only inside the
        // change-phone branch.
        if (cancel)
            focusView.requestFocus();
        return cancel;
    }

    private void checkCardAllMsg() {

        // Read before the checks so the later requests see the code as entered at this click.
        this.code = this.mCodeView.getText().toString();
        if (!checkToVerifyCode()) {

            // Order matters: a code that was requested while the countdown has ended counts as
            // expired and is reported before an empty code; only after that is a missing request
            // reported.
            if (this.isSendCode && !this.mGetCodesBtn.isCounting()) {
                this.mTipView.setVisibility(View.VISIBLE);
                this.mTipView.setText("*验证码已过有效期，请重新获取");
            } else if (TextUtils.isEmpty(this.code)) {
                this.mTipView.setText("请输入短信验证码");
                this.mTipView.setVisibility(View.VISIBLE);
                this.mCodeView.requestFocus();
            } else if (!this.isSendCode) {
                this.mTipView.setText("请先获取短信验证码");
                this.mTipView.setVisibility(View.VISIBLE);
            } else {
                // the server checks the code sent with the change-phone or portrait request
                if (this.type == TYPE_CHANGE_PHONE) {
                    // Disabled to block repeated submissions while the request runs; both
                    // callbacks in doChangePhone enable it again.
                    mActionBtn.setEnabled(false);
                    doChangePhone();
                } else {
                    // The forget-password flow does not send the code now; it goes with the
                    // portrait request after the live-body check.
                    UIUtils.openLiveBodyActivity(SmsCheckActivity.this);
                }
            }
        }

    }

    private void getVerifyCode(String phone) {
        JsonObject object = new JsonObject();
        object.addProperty("username", phone);
        // The stage tells the server which flow the code is for: change-phone or forgotten PIN.
        object.addProperty("stage", type == TYPE_CHANGE_PHONE ? NetCode.SMS_CHANGE_PHONE : NetCode.SMS_FORGET_PIN);
        RetrofitUtils.createApi(EidApi.class)
                .getSmsCodeByPhone(object.toString())
                .compose(RxHelper.<JsonObject>io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The countdown and isSendCode are set when the subscription starts,
                        // before any reply, so a failed request must undo the countdown in
                        // onError.
                        mGetCodesBtn.start();
                        setIsSendCode(true);
                    }

                    @Override
                    public void onSuccess(JsonObject object) {
                        // the code goes to the phone by SMS only
                    }

                    @Override
                    public void onError(BaseInfoEntity e) {
                        showToast(e.getResult_desc(), false);
                        // Stopping the countdown with a retry label lets the user request a new
                        // code.
                        mGetCodesBtn.stop("重新获取验证码");

                    }
                });
    }

    //修改手机号

    private void doChangePhone() {

        JsonObject object = new JsonObject();
        object.addProperty("biz_seqid", mSqid);
        // Reads the number from the input again and strips spaces, the same way checkToVerifyCode
        // does.
        object.addProperty("new_phonenum", mPhoneView.getText().toString().replace(" ", ""));
        object.addProperty("sms_code", code);
        RetrofitUtils.createApi(EidApi.class)
                .doChangePhone(object.toString())
                .compose(RxHelper.<JsonObject>io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {

                    @Override
                    public void onSuccess(JsonObject object) {
                        startActivity(SuccessActivity.buildIntent(mContext, SuccessActivity.TYPE_CHANGE_PHONE));
                        mActionBtn.setEnabled(true);
                    }

                    @Override
                    public void onError(BaseInfoEntity e) {

                        // A failed change ends the countdown so a new code can be requested.
                        mGetCodesBtn.stop("重新获取");
                        mActionBtn.setEnabled(true);
                        // This exact result_desc value gets the registered-number dialog instead
                        // of a toast.
                        if (e.getResult_desc().equals("thePhoneHadBeenRegistered")) {
                            showPhoneRegisteredDialog();
                        } else {
                            showToast(e.getResult_desc());
                            mTipView.setText(e.getResult_desc());
                        }
                    }

                });
    }

    /**
     * The dialog is built on first use and reused; it is shown only if not already showing, so
     * repeated errors do not stack it.
     */
    private void showPhoneRegisteredDialog() {
        if (mTipDialog == null) {
            mTipDialog = new TipDialog.Builder(this)
                    .setTipImageRes(R.drawable.icon_error)
                    .setContent(Html.fromHtml(getString(R.string.tip_phone_has_registered)))
                    .setNegativeBtn(R.string.iknow, null)
                    .build();
        }
        if (mTipDialog != null && !mTipDialog.isShowing()) {
            mTipDialog.showDialog();
        }
    }

    private void setIsSendCode(boolean sendCodeStatus) {
        this.isSendCode = sendCodeStatus;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * These extra keys must match the ones setupUI reads.
     */
    public static Intent buildIntent(Context context, String sqid, int type) {
        Intent intent = new Intent(context, SmsCheckActivity.class);
        intent.putExtra("biz_seqid", sqid);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected Observable<JsonObject> getRequestObservale(String portrait) {
        JsonObject object = new JsonObject();
        object.addProperty("phone_num", SharedCache.getInstance(this).get(Constants.CACHE_LOGIN_PHONE, ""));
        object.addProperty("terminal_id", DevicesUtils.getImei(this));
        object.addProperty("portrait", portrait);
        object.addProperty("sms_code", code);
        return RetrofitUtils.createApi(EidApi.class).forgotPinCmp(object.toString());
    }

    @Override
    protected void onLiveBodySuccess(JsonObject object) {
        // The reset screen opens only if the reply has a non-empty biz_seqid; otherwise the user
        // stays here.
        String biz_seqid = object.get("biz_seqid").getAsString();
        if (!TextUtils.isEmpty(biz_seqid)) {
            startActivity(ResetGrantedCodeActivity.buildIntent(SmsCheckActivity.this, biz_seqid));
        }
    }

    @Override
    protected void onLiveBodyFail(Throwable e) {
        // On failure the user goes to LiveBodyActivity in forgot-PIN mode with an empty biz_seqid
        // and the captured code as the "sms_code" extra.
        startActivity(LiveBodyActivity.buildIntent(SmsCheckActivity.this, "", LiveBodyActivity.TYPE_FORGET_PIN).putExtra("sms_code", code));
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a grant for the camera request code opens the live-body check; other grants are
        // ignored.
        if (requestCode == Constants.PERMISSION_CAMERA_CODE) {
            UIUtils.openLiveBodyActivity(SmsCheckActivity.this);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode,perms);
    }
}
