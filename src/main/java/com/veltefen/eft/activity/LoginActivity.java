/*
 * Logs a user in with a phone number and an SMS code, and keeps the phone only after the server
 * accepts the code. Both buttons first check the typed phone. The get-code button asks the server
 * for a code and records in mSmsPhone the number it was sent to. The login button requires the
 * phone to still match that number before it sends phone, device id and code. A successful login
 * caches the phone, flags the e-ID tab to reload and opens the main screen on that tab.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.CommonUtils;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.NetCode;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.view.VerificationCodeButton;

/**
 * 手机号 + 短信验证码登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneView;
    private EditText mCodeView;
    private TextView mTipView;
    private VerificationCodeButton mGetCodeBtn;
    // 验证码发往的手机号
    private String mSmsPhone;

    public static Intent buildIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_login;
    }

    @Override
    protected void setupUI() {
        mPhoneView = findViewById(R.id.et_phone);
        mCodeView = findViewById(R.id.et_code);
        mTipView = findViewById(R.id.tv_tip);
        mGetCodeBtn = findViewById(R.id.btn_get_code);
        mGetCodeBtn.setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    protected boolean isRegister() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Spaces are removed before the check, so a number typed in spaced groups is validated and
        // sent as one run of digits.
        String inputPhone = mPhoneView.getText().toString().replace(" ", "");
        // The phone check runs for both buttons, so neither a code request nor a login goes out
        // with an invalid number.
        if (!CommonUtils.isMobileNO(inputPhone)) {
            showTip("*请输入正确的手机号码");
        } else if (view.getId() == R.id.btn_get_code) {
            getSmsCode(inputPhone);
        } else {
            String code = mCodeView.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                showTip("请输入短信验证码");
            } else if (mSmsPhone == null) {
                showTip("请先获取短信验证码");
            } else if (!inputPhone.equals(mSmsPhone)) {
                showTip("＊验证码错误");
            } else {
                login(inputPhone, code);
            }
        }
    }

    // The server checks the code; the login is kept only once it accepts it
    private void login(final String inputPhone, String code) {
        JsonObject object = new JsonObject();
        object.addProperty("phone_num", inputPhone);
        object.addProperty("terminal_id", DevicesUtils.getImei(this));
        object.addProperty("sms_code", code);
        RetrofitUtils.createApi(EidApi.class)
                .login(object.toString())
                .compose(RxHelper.<JsonObject>io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        // The phone is cached only after the server accepts the code. Other
                        // screens read this cache key to fill phone_num in their requests.
                        SharedCache.getInstance(LoginActivity.this).put(Constants.CACHE_LOGIN_PHONE, inputPhone);
                        EidFragment.isRefresh = true;
                        // The main screen's intent carries a tab id, which also skips its version
                        // check, and clears any activities above it.
                        startActivity(MainActivity.buildIntent(LoginActivity.this, R.id.rb_eid));
                        finish();
                    }

                    @Override
                    public void onError(BaseInfoEntity e) {
                        // The server's description is shown inline. mSmsPhone is kept, so the user
                        // can try another code for the same number.
                        showTip(e.getResult_desc());
                    }
                });
    }

    private void getSmsCode(final String inputPhone) {
        // Hides any earlier tip before the new request.
        mTipView.setVisibility(View.GONE);
        JsonObject object = new JsonObject();
        object.addProperty("username", inputPhone);
        object.addProperty("stage", NetCode.SMS_LOGIN);
        RetrofitUtils.createApi(EidApi.class)
                .getSmsCodeByPhone(object.toString())
                .compose(RxHelper.<JsonObject>io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The countdown starts when the request is subscribed, before the server
                        // answers. onError stops it so the user can ask again.
                        mGetCodeBtn.start();
                    }

                    @Override
                    public void onSuccess(JsonObject object) {
                        // Recorded only on success, so a failed request leaves any earlier number
                        // in place.
                        mSmsPhone = inputPhone;
                        showToast("验证码已发送");
                    }

                    @Override
                    public void onError(BaseInfoEntity e) {
                        showToast(e.getResult_desc());
                        mGetCodeBtn.stop("重新获取验证码");
                    }
                });
    }

    private void showTip(String tip) {
        mTipView.setText(tip);
        mTipView.setVisibility(View.VISIBLE);
    }

    /**
     * super is not called, so back does nothing except run the app exit.
     */
    @Override
    public void onBackPressed() {
        // 未登录不能使用，退出应用
        EidApplication.getInstance().exitApp();
    }
}
