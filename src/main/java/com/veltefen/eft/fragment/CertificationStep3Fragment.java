/*
 * Asks for a six-digit PIN twice through a number keyboard and a grid view, then sends it to one
 * of three server calls. Keyboard input is mirrored into the grid. When the grid is full, it
 * passes the PIN to onPinEntered, which stores the first entry, compares the second, and calls
 * setPin only when they match. The request carries the cached phone, the device id, the biz_seqid
 * argument and the PIN. A mismatch or a server error starts over from the first entry.
 */
package com.veltefen.eft.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.FigureKeyBoardStyle;
import com.veltefen.baselib.widget.FigureKeyBoardView;
import com.veltefen.baselib.widget.gridpassword.GridPasswordView;
import com.veltefen.baselib.widget.gridpassword.PasswordType;
import com.veltefen.eft.R;
import com.veltefen.eft.activity.BaseActivity;
import com.veltefen.eft.activity.CertificationPCActivity;
import com.veltefen.eft.activity.SuccessActivity;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;

import rx.Observable;

/**
 * Last certification step, and the PIN reset (argument type 1): the new six-digit PIN is entered
 * twice and sent with the biz_seqid of the step before.
 */
public class CertificationStep3Fragment extends BaseFragment {

    /**
     * Argument value for the PIN reset. Any other value, including a missing one (0), counts as
     * registration.
     */
    public static final int TYPE_RESET = 1;

    private GridPasswordView mPwdView;
    private FigureKeyBoardView mKeyBoardView;
    private TextView mTitleView;
    private TextView mTipView;

    /**
     * Keyboard text of up to six digits, copied into the grid and cleared after every full entry.
     */
    private String mPassWord = "";
    /**
     * The first entry, null while it is being typed.
     */
    private String mFirstPin;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certification_3, container, false);
        mTitleView = view.findViewById(R.id.tv_pwd_title);
        mTipView = view.findViewById(R.id.tv_tip);
        mPwdView = view.findViewById(R.id.password_edit);
        mPwdView.setPasswordType(PasswordType.NUMBER);
        mPwdView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
            }

            @Override
            public void onMaxLength(String psw) {
                onPinEntered(psw);
            }
        });
        mKeyBoardView = view.findViewById(R.id.keyBoradView);
        mKeyBoardView.setKeyBoardStyle(FigureKeyBoardStyle.PASSWORD.getStyle());
        mKeyBoardView.setInputListener(new FigureKeyBoardView.InputCompleteListener() {
            @Override
            public void onComplete(String str, int num) {
                // Longer input is dropped: mPassWord keeps the last valid text and the keyboard is
                // rewound to it. Example: a seventh digit after 123456 leaves 123456.
                if (str.length() <= 6) {
                    mPassWord = str;
                }
                mKeyBoardView.setLastStr(mPassWord);
                mPwdView.setPassword(mPassWord);
            }
        });
        return view;
    }

    private void onPinEntered(String pin) {
        mPassWord = "";
        // Keyboard and grid are cleared before the branch, so each entry starts empty, also after
        // a mismatch.
        mKeyBoardView.clearStr();
        mPwdView.clearPassword();
        if (mFirstPin == null) {
            mFirstPin = pin;
            mTitleView.setText("请再次输入授权口令");
            mTipView.setText("");
        } else if (!mFirstPin.equals(pin)) {
            restart("两次输入的授权口令不一致，请重新设置");
        } else {
            setPin(pin);
        }
    }

    private void restart(String tip) {
        // With mFirstPin null, the next full entry counts as the first again.
        mFirstPin = null;
        mTitleView.setText(R.string.set_pin_title);
        mTipView.setText(tip);
    }

    private void setPin(String pin) {
        // Kept final for the success callback, which picks the result screen type from it.
        final int type = getArguments().getInt("type", 0);
        JsonObject params = new JsonObject();
        params.addProperty("phone_num", SharedCache.getInstance(mContext).get(Constants.CACHE_LOGIN_PHONE, ""));
        params.addProperty("terminal_id", DevicesUtils.getImei(mContext));
        params.addProperty("biz_seqid", getArguments().getString("biz_seqid"));
        params.addProperty("pin_code", pin);
        EidApi api = RetrofitUtils.createApi(EidApi.class);
        Observable<JsonObject> request;
        if (type == TYPE_RESET) {
            request = api.forgotResetPin(params.toString());
        } else if (getActivity() instanceof CertificationPCActivity) {
            request = api.registerSetPinPC(params.toString());
        } else {
            request = api.registerSetPin(params.toString());
        }
        // The host must be a BaseActivity, because its loading dialog is used here.
        request.compose(RxHelper.io_main(((BaseActivity) getActivity()).getLoadingDialog()))
                .subscribe(new EidSubscriber() {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        // A reset shows result type 5 (PIN reset). Any other type shows type 2
                        // (registered). The host then finishes.
                        startActivity(SuccessActivity.buildIntent(mContext,
                                type == TYPE_RESET ? SuccessActivity.TYPE_RESET_PIN : SuccessActivity.TYPE_REGISTER));
                        getActivity().finish();
                    }

                    @Override
                    public void onError(BaseInfoEntity entity) {
                        // The server's description is shown and the PIN must be entered twice
                        // again.
                        restart(entity.getResult_desc());
                    }
                });
    }
}
