package com.veltefen.eft.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "get code" button: start() counts 60 seconds down, while which the code sent is valid and
 * the button cannot be pressed; stop(text) ends it early.
 */
public class VerificationCodeButton extends Button {

    private static final long SECONDS = 60;

    private CountDownTimer mTimer;
    private boolean mCounting;

    public VerificationCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        stop(getText().toString());
        mCounting = true;
        setEnabled(false);
        mTimer = new CountDownTimer(SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                stop("重新获取验证码");
            }
        };
        mTimer.start();
    }

    public void stop(String text) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mCounting = false;
        setEnabled(true);
        setText(text);
    }

    public boolean isCounting() {
        return mCounting;
    }
}
