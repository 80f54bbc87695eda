/*
 * Presents a full-screen six-digit numeric PIN pad: a custom figure keyboard feeds digits into a
 * grid password view, and the action button turns blue and clickable only once exactly six digits
 * are shown. Tapping it passes the PIN to the OnCompleteListener, and the caller later reports the
 * outcome through onDataReady, which closes the dialog after a second and notifies the listener on
 * success. Views are looked up in onCreate, so methods that touch them work only after the dialog
 * has been shown once.
 */
package com.veltefen.eft.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.baselib.utils.CommonUtils;
import com.veltefen.baselib.utils.FigureKeyBoardStyle;
import com.veltefen.baselib.widget.FigureKeyBoardView;
import com.veltefen.baselib.widget.gridpassword.GridPasswordView;
import com.veltefen.baselib.widget.gridpassword.PasswordType;
import com.veltefen.eft.R;

public class EidPinDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private OnCompleteListener mListener;

    private int mWidth;
    private ImageView mBackView;
    private GridPasswordView mPassWordView;
    private Button mActionBtn;
    private FigureKeyBoardView mKeyBoardView;
    private TextView mTipView;

    private String password = "";
    private boolean hasPassWord;

    public EidPinDialog(Context context) {
        super(context, R.style.dialog_menu);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it when a soft input method appears, so the
        // full-height layout keeps its size.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.dialog_eid_pin);

        initData();
        initView();
        setProperty();
    }


    private void setProperty() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;//设置高度填充整个屏幕
        // Full screen: the height matches the parent and the width equals the display width.
        params.width = display.getWidth() * 1;
        window.setAttributes(params);
    }

    private void initView() {
        //初始化view
        mBackView = findViewById(R.id.iv_close);
        mPassWordView = findViewById(R.id.password_edit);
        mActionBtn = findViewById(R.id.btn_action);
        mTipView = findViewById(R.id.tv_tip);

        mBackView.setOnClickListener(this);
        mActionBtn.setOnClickListener(this);
        // Must follow setOnClickListener, which makes a view clickable again; the button stays
        // disabled until six digits are present.
        mActionBtn.setClickable(false);
        mPassWordView.setOnClickListener(this);
        mPassWordView.setPasswordType(PasswordType.NUMBER);
        mPassWordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {
                // Null, empty or any length other than six grays out and disables the button.
                if (TextUtils.isEmpty(psw) || psw.length() != 6) {
                    mActionBtn.setBackgroundResource(R.drawable.bg_gray_r_5);
                    mActionBtn.setClickable(false);
                } else {
                    mActionBtn.setBackgroundResource(R.drawable.bg_blue_r_5);
                    mActionBtn.setClickable(true);
                }
            }

            @Override
            public void onMaxLength(String psw) {

            }
        });

        mKeyBoardView = findViewById(R.id.keyBoradView);
        mKeyBoardView.setKeyBoardStyle(R.style.keyboard_layout_style2);
        mKeyBoardView.setKeyBoardStyle(FigureKeyBoardStyle.PASSWORD.getStyle());
        mKeyBoardView.setInputListener(new FigureKeyBoardView.InputCompleteListener() {
            @Override
            public void onComplete(String inputStr, int moveNum) {
                int len = inputStr.length();
                // inputStr is the keyboard's accumulated text; up to six characters are taken as
                // is, and a longer string falls back to the first six of the previous value, e.g.
                // previous "123456" with input "1234567" keeps "123456".
                if (len <= 6) {
                    password = inputStr;
                } else {
                    password = password.substring(0, 6);
                }
                // Writes the kept value back into the keyboard so its buffer does not run past
                // what the grid shows.
                mKeyBoardView.setLastStr(password);
                mPassWordView.setPassword(password);
            }
        });
    }

    private void initData() {
        mWidth = CommonUtils.getWidth(mContext);
    }

    public void onDataReady(final String msg, final boolean isSucess) {
        if (this.isShowing()) {
            // The Handler binds to the calling thread's Looper, so this must be called on such a
            // thread, normally the main one; nothing happens if the dialog is no longer showing.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dismiss();
                    if (isSucess) {
                        // Only the success path notifies the listener, after the dialog has
                        // closed.
                        mListener.onDialogDimiss();
                    }
                }
            }, 1000);
        }
    }

    //控件点击事件的处理方法
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_action:
                if (mListener != null) {
                    mListener.onPswComplete(mPassWordView.getPassWord());
                }
                break;
        }
    }


    //接口回调
    public interface OnCompleteListener {
        public void onPswComplete(String password);

        public void onDialogDimiss();
    }

    public void setListener(OnCompleteListener listener) {
        mListener = listener;
    }


    public void showKeyBoard() {
        mKeyBoardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyBoard() {
        mKeyBoardView.setVisibility(View.INVISIBLE);
    }

    public boolean isKeyBoardHide() {
        // Counts as hidden only when INVISIBLE, the state hideKeyBoard sets, which keeps the
        // keyboard's space in the layout.
        return mKeyBoardView.getVisibility() == View.INVISIBLE;
    }

    public void show(boolean isInit) {
        // super.show runs onCreate on the first call, so the views exist before the reset below
        // touches them.
        super.show();
        if (isInit) {
            password = "";
            mPassWordView.clearPassword();
            mKeyBoardView.clearStr();
            mActionBtn.setBackgroundResource(R.drawable.bg_gray_r_5);
            showKeyBoard();
        }
    }

    public void setTip(String msg) {
        if(!TextUtils.isEmpty(msg)){
            mTipView.setVisibility(View.VISIBLE);
            mTipView.setText(msg);
        }else {
            // A null or empty tip removes the tip view from the layout.
            mTipView.setVisibility(View.GONE);
        }
    }
}
