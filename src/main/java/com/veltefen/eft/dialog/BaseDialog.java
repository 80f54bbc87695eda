/*
 * Gives dialogs a shared custom style, a content view built by the subclass, and window sizing as
 * a fraction of the default display. Subclasses supply initView, and callers either use showDialog
 * for the default width or show with their own fractions.
 */
package com.veltefen.eft.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.veltefen.eft.R;

public abstract class BaseDialog extends Dialog {

    /**
     * These are fractions of the display size, and a fraction of 0 leaves that window dimension as
     * it already is.
     */
    protected static final float DEFAULT_WIDTH_PERCENT = 0.65f;
    protected static final float DEFAULT_HEIGHT_PERCENT = 0f;

    protected Context mContext;
    protected LayoutInflater mInflater;
    private WindowManager mWindowManager;
    private Display mDisplay;

    public BaseDialog(Context context) {
        super(context, R.style.customDialog);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        // initView runs inside this constructor, before the subclass constructor body, so
        // mInflater and mContext must be set first, and subclass fields with initializers would be
        // reset afterwards.
        setContentView(initView());
    }

    public BaseDialog(Context context, float widthPercent, float heightPercent) {
        this(context);
        WindowManager.LayoutParams mParams = getWindow().getAttributes();
        if (heightPercent != 0)
            mParams.height = (int) (mDisplay.getHeight() * heightPercent);
        if (widthPercent != 0)
            mParams.width = (int) (mDisplay.getWidth() * widthPercent);
        getWindow().setAttributes(mParams);
    }

    public void showDialog() {
        show(DEFAULT_WIDTH_PERCENT, DEFAULT_HEIGHT_PERCENT);
    }

    public void show(float widthPercent, float heightPercent) {
        WindowManager.LayoutParams mParams = getWindow().getAttributes();
        if (heightPercent != 0)
            mParams.height = (int) (mDisplay.getHeight() * heightPercent);
        // For example, a 1080-pixel-wide display with 0.65 gives a window width of 702 pixels; the
        // attributes are applied before super.show so the first draw uses them.
        if (widthPercent != 0)
            mParams.width = (int) (mDisplay.getWidth() * widthPercent);
        getWindow().setAttributes(mParams);
        super.show();
    }

    protected abstract View initView();

    public interface BaseDialogClickListener {
        interface OnButtonListener {
            void onClick();
        }

        interface OnCancelListener {
            void onClick();
        }

        interface OnDimissListener {
            void onDismiss();
        }
    }
}
