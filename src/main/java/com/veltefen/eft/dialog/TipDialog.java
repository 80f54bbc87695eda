/*
 * Builds a one-button tip dialog from a fluent Builder with an optional title, content text,
 * content color and gravity, a tip image, a single action button with a callback, a dismiss
 * callback and cancelability. The BaseDialog constructor inflates dialog_tip and binds the views
 * through initView. The TipDialog constructor body then configures each view from the builder,
 * hiding those whose value is empty or zero. Sizing comes from BaseDialog's show methods.
 */
package com.veltefen.eft.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.veltefen.eft.R;

public class TipDialog extends BaseDialog {

    /**
     * Declared without an initializer so the value assigned during the super constructor's
     * initView call is not overwritten when this class's field initializers run.
     */
    private View mView;

    /**
     * These fields are filled by ButterKnife during super(...) and likewise must stay without
     * initializers.
     */
    @BindView(R.id.tv_title) TextView mTitleView;
    @BindView(R.id.tv_content) TextView mContentView;
    @BindView(R.id.btn_action) Button mActionBtn;
    @BindView(R.id.iv_tip) ImageView mTipIamgeView;

    public TipDialog(Builder builder) {
        super(builder.mContext);
        if (!TextUtils.isEmpty(builder.mTitle)) {
            mTitleView.setText(builder.mTitle);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(builder.mContentText)) {
            mContentView.setText(builder.mContentText);
        } else {
            mContentView.setVisibility(View.GONE);
        }

        // contentColor is a color resource id resolved here; 0 keeps the layout's color, just as 0
        // keeps its gravity below.
        if (builder.getContentColor() != 0) {
            mContentView.setTextColor(getContext().getResources().getColor(builder.contentColor));
        }

        if (builder.getGravity() != 0) {
            mContentView.setGravity(builder.getGravity());
        }

        if (builder.getTipImageRes() != 0) {
            mTipIamgeView.setVisibility(View.VISIBLE);
            mTipIamgeView.setImageResource(builder.getTipImageRes());
        } else {
            mTipIamgeView.setVisibility(View.GONE);
        }

        // The button shows only when a negative text was set; it then runs the optional listener
        // and afterwards dismisses the dialog.
        if (TextUtils.isEmpty(builder.getButtonText())) {
            mActionBtn.setVisibility(View.GONE);
        } else {
            mActionBtn.setVisibility(View.VISIBLE);
            mActionBtn.setText(builder.mNegativeText);
            mActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (builder.mListener != null) builder.mListener.onClick();
                    dismiss();
                }
            });
        }

        // Adapts the builder's no-argument dismiss callback, which fires on dismissal, including
        // the button's dismiss call and cancellation.
        if(builder.mDismissListener != null){
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    builder.mDismissListener.onDismiss();
                }
            });
        }
        // Cancelable by default: back press and outside touch both close the dialog unless
        // setCancelable(false) was called.
        setCanceledOnTouchOutside(builder.isCancelable());
        setCancelable(builder.isCancelable());
    }

    @Override
    protected View initView() {
        // Inflated with a null parent; the view becomes the dialog content in BaseDialog's
        // constructor.
        mView = mInflater.inflate(R.layout.dialog_tip, null);
        ButterKnife.bind(this, mView);
        return mView;
    }


    /**
     * Collects settings only; nothing is shown until build creates the dialog and the caller shows
     * it, and each build makes a new TipDialog from the current values.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContentText;
        private CharSequence mNegativeText;
        private BaseDialogClickListener.OnButtonListener mListener;
        private int mTipDrawableId;
        private boolean isNegativeVisible = false;
        private TipDialog mDialog;
        private boolean cancelable = true;
        private int contentColor;
        private int gravity;
        private BaseDialogClickListener.OnDimissListener mDismissListener;

        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Resolves string resources against the builder's context, so the int setters need a valid
         * string id.
         */
        private String getString(int resId) {
            return mContext.getResources().getString(resId);
        }

        public Builder setTitle(CharSequence mTitle) {
            this.mTitle = mTitle;
            return this;
        }

        public Builder setContent(CharSequence mContentText) {
            this.mContentText = mContentText;
            return this;
        }

        /**
         * Calling either setNegativeBtn again replaces both the text and the listener.
         */
        public Builder setNegativeBtn(CharSequence mNegativeText, BaseDialogClickListener.OnButtonListener mListener) {
            this.mNegativeText = mNegativeText;
            this.mListener = mListener;
            this.isNegativeVisible = true;
            return this;
        }

        public Builder setTitle(int resId) {
            this.mTitle = getString(resId);
            return this;
        }

        public Builder setContent(int resId) {
            this.mContentText = getString(resId);
            return this;
        }

        public int getContentColor() {
            return contentColor;
        }

        public Builder setContentColor(int contentColor) {
            this.contentColor = contentColor;
            return this;
        }

        public int getGravity() {
            return gravity;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setNegativeBtn(int resId, BaseDialogClickListener.OnButtonListener mListener) {
            this.mNegativeText = getString(resId);
            this.mListener = mListener;
            this.isNegativeVisible = true;
            return this;
        }

        public TipDialog build() {
            mDialog = new TipDialog(this);
            return mDialog;
        }

        public Builder setTipImageRes(int resId) {
            this.mTipDrawableId = resId;
            return this;
        }

        public int getTipImageRes() {
            return mTipDrawableId;
        }

        public CharSequence getButtonText() {
            return mNegativeText;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(BaseDialogClickListener.OnDimissListener mListener) {
            this.mDismissListener = mListener;
            return this;
        }
    }

}
