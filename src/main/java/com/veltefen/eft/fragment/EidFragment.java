/*
 * Home screen that shows a logged-in user's e-ID QR code. onResume either logs in with the stored
 * phone or re-checks the state it already has. The login response is kept in entity and in the
 * app's user info, then checkUserState chooses by id_status: "02" shows the newbie dialog, "01"
 * shows the activation dialog, and any other status shows the content and starts polling qrShow
 * once a minute. Each polled seqid is drawn as a QR code. The title buttons open the scanner and
 * the more menu, and onActivityResult handles the web, scan and PIN results. The polling
 * subscription is cancelled in onDestroy.
 */
package com.veltefen.eft.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.CommonUtils;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.activity.BaseActivity;
import com.veltefen.eft.activity.InputPassWordActivity;
import com.veltefen.eft.activity.LoginActivity;
import com.veltefen.eft.activity.NfcActivity;
import com.veltefen.eft.activity.RegisterWayActivity;
import com.veltefen.eft.activity.ScanActivity;
import com.veltefen.eft.activity.WebActivity;
import com.veltefen.eft.dialog.BaseDialog;
import com.veltefen.eft.dialog.NewbieDialog;
import com.veltefen.eft.dialog.TipDialog;
import com.veltefen.eft.entity.BaseEntity;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.NetConstants;
import com.veltefen.eft.utils.ToastUtils;
import com.veltefen.eft.utils.UIUtils;
import com.veltefen.eft.view.TitleLayout;
import com.google.gson.JsonObject;
import com.necer.ndialog.ChoiceDialog;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

public class EidFragment extends BaseFragment {


    /**
     * When true, the next onResume logs in again even if an entity exists; in this class it is
     * reset only after a login response.
     */
    public static boolean isRefresh;
    @BindView(R.id.title)
    TitleLayout mTitle;
    @BindView(R.id.iv_public_security)
    ImageView mPublicSecurityView;
    @BindView(R.id.iv_qr_code)
    ImageView mQrCodeView;
    @BindView(R.id.scrollView)
    ScrollView scrollView;

    /**
     * Phone number read from the cache in login() and reused by every qrShow request.
     */
    private String phone;
    /**
     * Stays null until a login response arrives, so onResume keeps retrying the login until then.
     */
    private BaseEntity entity;
    private NewbieDialog mNewbieDialog;
    private TipDialog mActiveDialog;

    private String mRegistrationID;
    private String mPinSeqId;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eid, null);
        ButterKnife.bind(this, view);
        mTitle.setBtnRightListener(new TitleLayout.OnclickListener() {
            @Override
            public void onclickListener() {
                // The scanned text comes back under REQUEST_CODE_SCAN_QR_CODE in onActivityResult.
                startActivityForResult(ScanActivity.buildIntent(getContext()), Constants.REQUEST_CODE_SCAN_QR_CODE);
            }
        });
        mTitle.setBtnLeftListener("更多", new TitleLayout.OnclickListener() {
            @Override
            public void onclickListener() {
                showMoreDialog();
            }
        });
        mRegistrationID = JPushInterface.getRegistrationID(this.getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login runs on first resume or when a refresh is asked for; otherwise the state already
        // held is checked again.
        if (entity == null || isRefresh) {
            // Open dialogs are closed first, so the fresh login state can choose which one to
            // show.
            if (mNewbieDialog != null && mNewbieDialog.isShowing()) {
                mNewbieDialog.dismiss();
            }
            if(mActiveDialog != null && mActiveDialog.isShowing()){
                mActiveDialog.dismiss();
            }
            login();
        } else {
            if (entity != null) {
                checkUserState();

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_WEB_CODE && resultCode == Activity.RESULT_OK) {
            // This request code is started only from the newbie dialog's button, so mNewbieDialog
            // is already set here.
            mNewbieDialog.dismiss();
            startActivity(RegisterWayActivity.buildIntent(getContext()));

        } else if (requestCode == Constants.REQUEST_CODE_SCAN_QR_CODE && resultCode == Activity.RESULT_OK) {
            String res = data.getStringExtra("result_string");
            // Draws the scanned text as a 400x400 QR code in the same view the poll uses; the next
            // successful poll replaces it.
            mQrCodeView.setImageBitmap(CodeUtils.createImage(res, 400, 400, null));
        } else if (requestCode == Constants.REQUEST_CODE_PIN_CODE && resultCode == Activity.RESULT_OK) {
            // Keeps the PIN step's biz_seqid, then opens live-body capture as the next step of
            // activation.
            mPinSeqId = data.getStringExtra("biz_seqid");
            UIUtils.openLiveBodyActivity(this);
        }
    }


    /**
     * Created once and reused, and it cannot be dismissed by the user; its button opens the
     * privacy page for a result.
     */
    private void showNewbieDilaog() {
        if (mNewbieDialog == null) {
            mNewbieDialog = new NewbieDialog(this.getContext());
            mNewbieDialog.setCanceledOnTouchOutside(false);
            mNewbieDialog.setCancelable(false);
            mNewbieDialog.setOnBtnClickListener(new BaseDialog.BaseDialogClickListener.OnButtonListener() {
                @Override
                public void onClick() {
                    startActivityForResult(WebActivity.buildIntent(getContext(), NetConstants.getBaseUrl() + "app/common/privacy_a.html", true), Constants.REQUEST_CODE_WEB_CODE);
                }
            });
        }
        // Avoids showing the dialog a second time on repeated resumes.
        if (!mNewbieDialog.isShowing()) {
            mNewbieDialog.show(0.65f, 0.0f);
        }
    }

    /**
     * The jobs of a logged-in user: change phone, grid service, upgrade by e.ID card, and log out,
     * which asks first, forgets the stored login, closes the screens and opens the login.
     */
    private void showMoreDialog() {
        new ChoiceDialog(getContext(), true)
                .setItems(new String[]{"更换手机号", "网格服务", "e身份卡升级", "退出登录"})
                .hasCancleButton(true)
                .setOnItemClickListener(new ChoiceDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(TextView onClickView, int position) {
                        // The items map to positions in the order listed; any other position, that
                        // is the last item, goes to log-out.
                        if (position == 0) {
                            startActivity(InputPassWordActivity.buildIntent(getContext(), InputPassWordActivity.TYPE_CHANGE_PHONE));
                        } else if (position == 1) {
                            startActivity(InputPassWordActivity.buildIntent(getContext(), InputPassWordActivity.TYPE_SERVICE_WANGGE));
                        } else if (position == 2) {
                            startActivity(NfcActivity.buildIntent(getContext()));
                        } else {
                            UIUtils.showConfirmExitLoginDialog(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the cached phone to "" makes the next login() send
                                    // the user to the login screen without a request.
                                    SharedCache.getInstance(getContext()).put(Constants.CACHE_LOGIN_PHONE, "");
                                    EidApplication.getInstance().exitApp();
                                    startActivity(LoginActivity.buildIntent(getContext()));
                                }
                            });
                        }
                    }
                })
                .create()
                .show();
    }

    private void login() {
        // The app context is used for the cache; an empty phone skips the request and opens the
        // login screen.
        phone = SharedCache.getInstance(EidApplication.getInstance()).get(Constants.CACHE_LOGIN_PHONE, "");
        if (!TextUtils.isEmpty(phone)) {
            JsonObject params = new JsonObject();
            params.addProperty("phone_num", phone);
            params.addProperty("terminal_id", DevicesUtils.getImei(this.getContext()));

            RetrofitUtils.createApi(EidApi.class)
                    .login(params.toString())
                    .compose(RxHelper.io_main(((BaseActivity) this.getActivity()).getLoadingDialog()))
                    .subscribe(new Subscriber<JsonObject>() {
                        @Override
                        public void onCompleted() {
                        }

                        // The user is told; the entity stays null, so the next onResume tries to log
                        // in again.
                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.shortToast("网络异常，请稍后重试");
                        }

                        @Override
                        public void onNext(JsonObject s) {
                            // A new entity replaces the old one on every response; user info is
                            // set only when the base info was parsed.
                            entity = new BaseEntity();
                            entity.parseJson(s);
                            if (entity.getBaseInfoEntity() != null)
                                EidApplication.getInstance().setUserInfo(entity.getBaseInfoEntity());
                            checkUserState();
                            // isRefresh is cleared only once a response arrives, so a failed login
                            // is retried on the next resume.
                            EidFragment.isRefresh = false;
                        }
                    });
        } else {
            startActivity(LoginActivity.buildIntent(this.getContext()));
        }
    }

    private void checkUserState() {
        // With no status there is nothing to decide, and the screen stays as it is.
        if (entity == null || entity.getBaseInfoEntity() == null || TextUtils.isEmpty(entity.getBaseInfoEntity().getId_status())) {
            return;
        }
        //用户状态： 01：激活(需要输入新密码)， 02：未实名开通
        if (entity.getBaseInfoEntity().getId_status().equals("02")) {
            showNewbieDilaog();
            scrollView.setVisibility(View.GONE);

        } else if (entity.getBaseInfoEntity().getId_status().equals("01")) {
            showEidActiveDialog();
            scrollView.setVisibility(View.GONE);
        } else {
            // Polling starts only if none is running, so repeated resumes do not stack timers.
            if (subscription == null || subscription.isUnsubscribed()) {
                getQrShowInfo();
            }
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running qrShow poll; it is shared by checkUserState and onDestroy.
     */
    Subscription subscription;

    private void getQrShowInfo() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phone_num", phone);
        jsonObject.addProperty("terminal_id", DevicesUtils.getImei(this.getContext()));
        jsonObject.addProperty("terminal_flag", JPushInterface.getRegistrationID(this.getContext()));
        // interval(0, 1, MINUTES) fires at once and then every minute; each tick starts its own
        // qrShow request through flatMap.
        subscription = Observable.interval(0, 1, TimeUnit.MINUTES).flatMap(new Func1<Long, Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call(Long aLong) {
                return RetrofitUtils.createApi(EidApi.class).qrShow(jsonObject.toString()).compose(RxHelper.io_main());
            }
        }).subscribe(new EidSubscriber() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                // The seqid is also stored app-wide; the QR code is a square 40% of screen width,
                // so a 1080 px wide screen gives 432 x 432 px.
                String seqid = jsonObject.get("seqid").getAsString();
                EidApplication.getInstance().sequenceid = seqid;
                mQrCodeView.setImageBitmap(CodeUtils.createImage(seqid, (int) (0.40 * 1 * CommonUtils.getWidth(EidFragment.this.getContext())),
                        (int) (0.40 * 1 * CommonUtils.getWidth(EidFragment.this.getContext())), null));

            }

            @Override
            public void onError(BaseInfoEntity baseInfoEntity) {

            }
        });


    }

    /**
     * The dialog is built once; its confirm button opens PIN verification, whose result arrives
     * under REQUEST_CODE_PIN_CODE.
     */
    public void showEidActiveDialog(){
        if(mActiveDialog == null){
            mActiveDialog = new TipDialog.Builder(this.getContext())
                    .setTipImageRes(R.drawable.icon_error)
                    .setTitle(R.string.warning)
                    .setCancelable(true)
                    .setContent(R.string.eid_changed_content)
                    .setNegativeBtn(R.string.queren, new BaseDialog.BaseDialogClickListener.OnButtonListener() {
                        @Override
                        public void onClick() {
                            startActivityForResult(InputPassWordActivity.buildIntent(EidFragment.this.getContext(), InputPassWordActivity.TYPE_ACTIVATE_VERIFYPIN), Constants.REQUEST_CODE_PIN_CODE);
                        }
                    }).build();
        }
        if(!mActiveDialog.isShowing()){
            mActiveDialog.showDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops only when the fragment is destroyed, not in onStop, so it goes on while
        // the screen is stopped.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
