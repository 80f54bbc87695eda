/*
 * A guide dialog whose action button passes taps to a listener the caller sets after construction.
 */
package com.veltefen.eft.dialog;

import android.content.Context;
import android.view.View;

import com.veltefen.eft.R;

/**
 * 新用户引导：说明 e身份 并进入开通
 */
public class NewbieDialog extends BaseDialog {

    // no initializer: initView() runs inside super()
    private BaseDialogClickListener.OnButtonListener mListener;

    public NewbieDialog(Context context) {
        super(context);
    }

    @Override
    protected View initView() {
        View view = mInflater.inflate(R.layout.dialog_newbie, null);
        view.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until setOnBtnClickListener has been called the listener is null, and a tap is
                // ignored.
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
        return view;
    }

    public void setOnBtnClickListener(BaseDialogClickListener.OnButtonListener listener) {
        mListener = listener;
    }
}
