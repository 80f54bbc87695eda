/*
 * Collects a six-digit PIN from a custom number pad and sends it to a backend check chosen by the
 * "type" extra. Digits flow from the keyboard listener into mPassWord and the grid display. The
 * commit click checks the length, then request routes to a per-type call whose body comes from
 * getArgumentString. For activation and phone change, a successful check stores bizSeqid and opens
 * live-body capture; the overridden getRequestObservale, onLiveBodySuccess and onLiveBodyFail then
 * reuse that bizSeqid. Failures go through doErrorMessage, which shows the remaining attempts or a
 * lock dialog.
 */
package com.veltefen.eft.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.FigureKeyBoardStyle;
import com.veltefen.baselib.utils.KeyboardUtil;
import com.veltefen.baselib.widget.FigureKeyBoardView;
import com.veltefen.baselib.widget.gridpassword.GridPasswordView;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.dialog.BaseDialog;
import com.veltefen.eft.dialog.TipDialog;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.fragment.CmpActivity;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.Des;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.UIUtils;
import com.veltefen.eft.view.TitleLayout;
import com.google.gson.JsonObject;

import rx.Observable;

public class InputPassWordActivity extends CmpActivity {

    public static final int TYPE_CHANGE_PHONE = 0;//换绑手机
    public static final int TYPE_SERVICE_WANGGE = 1;//网格服务
    public static final int TYPE_SETUP = 2;
    public static final int TYPE_ACTIVATE_VERIFYPIN = 3;//e身份激活
    public static final int TYPE_PUSH_GRANTED = 4;//推送授权
    public static final int TYPE_CITY_AUTH = 5;//同城认证

    public FigureKeyBoardView figureKeyBoardView;

    /**
     * Exact PIN length: commit requires it, and keyboard input is capped at it.
     */
    private final int COUNT = 6;
    /**
     * Set once from the "type" extra in initView and read by every branch afterwards. It defaults
     * to TYPE_CHANGE_PHONE when the extra is absent.
     */
    private int mType;

    @BindView(R.id.btn_commit)
    Button mCommitBtn;
    @BindView(R.id.tv_forget_password)
    TextView mForgetView;

    private TipDialog mTipDialog;

    /**
     * Holds the digits typed so far; it starts empty, so commit rejects an untouched form.
     */
    private String mPassWord = "";

    @BindView(R.id.password_edit)
    GridPasswordView pwdView;
    @BindView(R.id.pwdLayout)
    RelativeLayout pwdLayout;
    @BindView(R.id.tv_tip)
    TextView mTipView;
    @BindView(R.id.title)
    TitleLayout mTitleLayout;
    @BindView(R.id.ll_tip)
    LinearLayout mTipLayout;

    /**
     * Filled from the PIN check response for activation and phone change and reused by the
     * live-body steps, so it is null until that check succeeds.
     */
    private String bizSeqid;
    /**
     * Read from the intent only for TYPE_CITY_AUTH and sent only in city-auth requests; for other
     * types it stays null.
     */
    private String mAppID;

    private boolean isPassWordVisilable = false;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_input_pwd;
    }

    @Override
    public void setupUI() {
        super.setupUI();
        isShow = false;
        initView();
        initListener();
    }

    private void initView() {
        // The keyboard is created here, before initListener attaches to it, so setupUI must keep
        // that order.
        figureKeyBoardView = new FigureKeyBoardView(this);
        figureKeyBoardView.setKeyBoardStyle(FigureKeyBoardStyle.PASSWORD.getStyle());
        KeyboardUtil.viewGroupAddKeyBoard(this, figureKeyBoardView);
        mType = getIntent().getIntExtra("type", 0);
        // The attempts tip layout is hidden for change-phone, activation and TYPE_SERVICE_WANGGE,
        // and shown for every other type.
        if (mType == TYPE_CHANGE_PHONE || mType == TYPE_ACTIVATE_VERIFYPIN || mType == TYPE_SERVICE_WANGGE) {
            mTipLayout.setVisibility(View.GONE);
        } else {
            mTipLayout.setVisibility(View.VISIBLE);
        }
        // Activation has no forget-password path; its lock dialog sends the user back to login
        // instead.
        if (mType == TYPE_ACTIVATE_VERIFYPIN) {
            mForgetView.setVisibility(View.GONE);
        } else {
            mForgetView.setVisibility(View.VISIBLE);
        }

        if (mType == TYPE_CITY_AUTH) {
            mAppID = getIntent().getStringExtra("app_id");
        }

    }

    private void initListener() {
        figureKeyBoardView.setInputListener(new FigureKeyBoardView.InputCompleteListener() {
            @Override
            public void onComplete(String str, int num) {
                // Past six characters, the previous value is kept rather than the new one. With
                // mPassWord "123456" and str "1234567", mPassWord stays "123456", and setLastStr
                // resets the keyboard's buffer to it.
                if (str.length() <= COUNT) {
                    mPassWord = str;
                } else {
                    mPassWord = mPassWord.substring(0, COUNT);
                }
                figureKeyBoardView.setLastStr(mPassWord);
                pwdView.setPassword(mPassWord);
            }
        });

        // Tapping the digit grid brings the number pad back.
        pwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                figureKeyBoardView.moveEnter();
            }
        });
    }

    @OnClick({R.id.btn_commit, R.id.tv_forget_password})
    public void setPswClick(View view) {
        switch (view.getId()) {
            case R.id.btn_commit://提交密码
                // Commit needs exactly six digits; with five, the toast shows and nothing is sent.
                if (!TextUtils.isEmpty(mPassWord) && mPassWord.length() == COUNT) {
                    request(mPassWord);
                } else {
                    showToast("请输入6位密码", false);
                }
                break;

            case R.id.tv_forget_password://重置密码
                // from is a static field, so it stays FROM_PIN for later readers until something
                // else overwrites it.
                ResetGrantedCodeActivity.from = ResetGrantedCodeActivity.FROM_PIN;
                startActivity(SmsCheckActivity.buildIntent(InputPassWordActivity.this, "", SmsCheckActivity.TYPE_FORGET_PASSWORD));
                break;
        }
    }

    /**
     * The caller picks the type. This overload suits every type except TYPE_CITY_AUTH, which reads
     * app_id in initView.
     */
    public static Intent buildIntent(Context context, int type) {
        Intent intent = new Intent(context, InputPassWordActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent buildIntent(Context context, int type, String appid) {
        Intent intent = new Intent(context, InputPassWordActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("app_id", appid);
        return intent;
    }

    /**
     * Routes by mType; each branch posts the JSON from getArgumentString and handles success and
     * failure in its own subscriber.
     */
    private void request(String pwd) {
        if (mType == TYPE_CHANGE_PHONE) {
            changePhonePin(pwd);
        } else if (mType == TYPE_SERVICE_WANGGE) {
            wangge(pwd);
        } else if (mType == TYPE_ACTIVATE_VERIFYPIN) {
            activeVerifyPin(pwd);
        } else if (mType == TYPE_PUSH_GRANTED) {
            pushVerifyPin(pwd);
        } else if (mType == TYPE_CITY_AUTH) {
            cityAuthPIN(pwd);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible number pad and leaves the screen only when the pad is
        // already hidden.
        if (figureKeyBoardView.getVisibility() == View.VISIBLE) {
            figureKeyBoardView.moveExit();
        } else {
            super.onBackPressed();
        }
    }

    private void changePhonePin(String pwd) {
        // On success, biz_seqid is recorded before live-body capture opens, because the later
        // portrait request sends it.
        RetrofitUtils.createApi(EidApi.class).changePhoneVerifyPin(getArgumentString(pwd))
                .compose(RxHelper.io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        bizSeqid = object.get("biz_seqid").getAsString();
                        UIUtils.openLiveBodyActivity(InputPassWordActivity.this);
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                        doErrorMessage(entity);
                    }
                });
    }

    private void wangge(String pwd) {
        RetrofitUtils.createApi(EidApi.class).serviceWangge(getArgumentString(pwd))
                .compose(RxHelper.io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        String liveDay = object.get("live_time").getAsString();
                        // The result screen replaces this one, so back does not return to PIN
                        // entry.
                        startActivity(OnlineTimeActivity.buildIntent(mContext, liveDay, "345"));
                        finish();
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                        doErrorMessage(entity);
                    }
                });
    }

    private void activeVerifyPin(String pwd) {
        RetrofitUtils.createApi(EidApi.class).activeVerifyPin(getArgumentString(pwd))
                .compose(RxHelper.io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        // Same pattern as changePhonePin: bizSeqid must be set here for the
                        // doActive body built in getRequestObservale.
                        bizSeqid = object.get("biz_seqid").getAsString();
                        UIUtils.openLiveBodyActivity(InputPassWordActivity.this);
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                        doErrorMessage(entity);
                    }
                });
    }

    private void cityAuthPIN(String pwd) {
        RetrofitUtils.createApi(EidApi.class).authenticate(getArgumentString(pwd))
                .compose(RxHelper.io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        // City auth hands the server's biz_seqid back to the caller through
                        // setResult, using Constants.REQUEST_CODE_PIN_CODE as the result code,
                        // instead of starting another screen.
                        Intent intent = new Intent();
                        intent.putExtra("biz_seqid", object.get("biz_seqid")
                                .getAsString());
                        InputPassWordActivity.this.setResult(Constants.REQUEST_CODE_PIN_CODE, intent);
                        InputPassWordActivity.this.finish();
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                        doErrorMessage(entity);
                    }
                });
    }

    @Override
    protected Observable<JsonObject> getRequestObservale(String portrait) {
        Observable<JsonObject> observableRequest = null;
        if (mType == TYPE_ACTIVATE_VERIFYPIN) {//e身份激活
            JsonObject params = new JsonObject();
            params.addProperty("phone_num", SharedCache.getInstance(InputPassWordActivity.this).get(Constants.CACHE_LOGIN_PHONE, ""));
            params.addProperty("terminal_id", DevicesUtils.getImei(InputPassWordActivity.this));
            params.addProperty("portrait", portrait);
            params.addProperty("biz_seqid", bizSeqid);
            observableRequest = RetrofitUtils.createApi(EidApi.class).doActive(params.toString());
        } else if (mType == TYPE_CHANGE_PHONE) {
            JsonObject params = new JsonObject();
            params.addProperty("portrait", portrait);
            params.addProperty("biz_seqid", bizSeqid);
            observableRequest = RetrofitUtils.createApi(EidApi.class).changePhonePortraitCmp(params.toString());
        }
        return observableRequest;
    }

    private void pushVerifyPin(String pwd) {
        RetrofitUtils.createApi(EidApi.class).pushVerifyPin(getArgumentString(pwd))
                .compose(RxHelper.io_main(getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject object) {
                        // Push grant needs no follow-up step, so success only closes the screen.
                        finish();
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                        doErrorMessage(entity);
                    }
                });
    }

    /**
     * Builds the body for every PIN request. Push grant carries phone_num, terminal_id, sequenceid
     * and the plain pin_code. City auth adds auth_type "2" and app_id and passes pin_code through
     * Des.strEnc. Activation omits terminal_id.
     */
    private String getArgumentString(String pasword) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phone_num", phone);
        if (mType != TYPE_ACTIVATE_VERIFYPIN) {
            jsonObject.addProperty("terminal_id", DevicesUtils.getImei(this));
        }
        if (mType == TYPE_PUSH_GRANTED) {
            jsonObject.addProperty("sequenceid", EidApplication.getInstance().sequenceid);
        }
        if (mType == TYPE_CITY_AUTH) {
            Des des =new Des();
            jsonObject.addProperty("auth_type","2");
            jsonObject.addProperty("app_id",mAppID);
            jsonObject.addProperty("pin_code",des.strEnc(pasword,"1","2","3"));
        } else {
            jsonObject.addProperty("pin_code", pasword);
        }
        return jsonObject.toString();
    }

    private void doErrorMessage(BaseInfoEntity entity) {
        // With 2 attempts left, the tip shows pin_err_tip formatted with 2. Negative counts fall
        // through to the last branch.
        if (entity.getPin_remain_cnt() > 0) {
            mTipView.setVisibility(View.VISIBLE);
            mTipView.setText(getString(R.string.pin_err_tip, entity.getPin_remain_cnt()));
        } else if (entity.getPin_remain_cnt() == 0) {
            String content = "您的e身份授权口令已锁定，可以通过忘记密码找回";
            if (mType == TYPE_ACTIVATE_VERIFYPIN) {
                content = "您的e身份授权口令已锁定，您需要重新生成e身份";
            }
            mTipView.setVisibility(View.INVISIBLE);
            // The dialog is built once and reused. mType does not change within the activity, so
            // its text and button stay valid.
            if (mTipDialog == null) {
                mTipDialog = new TipDialog.Builder(this)
                        .setTipImageRes(R.drawable.icon_error)
                        .setTitle(R.string.warning)
                        .setContent(content)
                        .setNegativeBtn(mType == TYPE_ACTIVATE_VERIFYPIN ? R.string.sure : R.string.iknow,
                                new BaseDialog.BaseDialogClickListener.OnButtonListener() {
                                    @Override
                                    public void onClick() {
                                        // Only activation exits the app and restarts at login; for
                                        // other types this handler does nothing more.
                                        if (mType == TYPE_ACTIVATE_VERIFYPIN) {
                                            EidApplication.getInstance().exitApp();
                                            startActivity(LoginActivity.buildIntent(InputPassWordActivity.this));
                                        }
                                    }
                                })
                        .build();
            }
            // Prevents a second show while the dialog is already on screen.
            if (mTipDialog != null && !mTipDialog.isShowing()) {
                mTipDialog.showDialog();
            }
        } else {
            // Any negative count shows the server's description instead.
            mTipView.setText(entity.getResult_desc());
            mTipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLiveBodySuccess(JsonObject jsonObject) {//CMP活体成功回调

        if (mType == TYPE_ACTIVATE_VERIFYPIN) {
            // Sets EidFragment's static refresh flag before the success screen opens.
            EidFragment.isRefresh = true;
            startActivity(SuccessActivity.buildIntent(this, 4));
            finish();
        } else if (mType == TYPE_CHANGE_PHONE) {
            String biz_seqid = jsonObject.get("biz_seqid").getAsString();
            // Phone change continues to the SMS check with the server's biz_seqid; an empty one
            // skips that screen, but this screen still finishes.
            if (!TextUtils.isEmpty(biz_seqid)) {
                startActivity(SmsCheckActivity.buildIntent(InputPassWordActivity.this, biz_seqid, SmsCheckActivity.TYPE_CHANGE_PHONE));
            }

            finish();
        }
    }

    @Override
    protected void onLiveBodyFail(Throwable e) {
        // Any capture failure restarts it through LiveBodyActivity with the stored bizSeqid and
        // type, and this screen is replaced.
        startActivity(LiveBodyActivity.buildIntent(this, bizSeqid, mType));
        finish();
    }
}
