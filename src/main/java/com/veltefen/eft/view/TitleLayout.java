/*
 * Inflates layout_title into this FrameLayout and sets it up from XML attributes and setters. The
 * title comes from android:text. The back view calls the hosting Activity's onBackPressed. The
 * right button is made visible when a listener is set. setBtnLeftListener reuses that same back
 * view, so it relabels the view and replaces the back behaviour.
 */
package com.veltefen.eft.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltefen.eft.R;

/**
 * 标题栏：返回、标题、右侧按钮
 */
public class TitleLayout extends FrameLayout {

    private TextView mTitleView;
    private View mRightBtn;

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_title, this);
        mTitleView = findViewById(R.id.tv_title_text);
        mRightBtn = findViewById(R.id.btn_title_right);
        View back = findViewById(R.id.btn_title_back);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout);
        // With no android:text attribute, getText gives null and the title shows empty.
        mTitleView.setText(a.getText(R.styleable.TitleLayout_android_text));
        // showBack defaults to true, so the back view shows unless the XML sets it to false.
        back.setVisibility(a.getBoolean(R.styleable.TitleLayout_showBack, true) ? VISIBLE : GONE);
        // The TypedArray is recycled once both attributes are read; nothing after this uses it.
        a.recycle();
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is not an Activity, such as a wrapped context, pressing back
                // does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
    }

    public void setTitleText(String title) {
        mTitleView.setText(title);
    }

    /**
     * The right button's visibility is left as the layout has it until this is called.
     */
    public void setBtnRightListener(final OnclickListener listener) {
        mRightBtn.setVisibility(VISIBLE);
        mRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onclickListener();
            }
        });
    }

    /** A left button in place of back, showing the text. */
    public void setBtnLeftListener(String text, final OnclickListener listener) {
        // Takes over the back view: its onBackPressed listener is replaced, and it is shown even
        // when showBack hid it.
        TextView left = findViewById(R.id.btn_title_back);
        left.setText(text);
        left.setVisibility(VISIBLE);
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onclickListener();
            }
        });
    }

    public interface OnclickListener {
        void onclickListener();
    }
}
