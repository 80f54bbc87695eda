/*
 * Six equal cells that show one dot for each character of the current password. setPassword
 * filters its input, stores the result, redraws the cells and notifies the listener. clearPassword
 * goes through the same path with an empty string.
 */
package com.veltefen.baselib.widget.gridpassword;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of six cells showing one dot for each character of the password; the text itself comes
 * from setPassword (the figure keyboard), never from the system keyboard.
 */
public class GridPasswordView extends LinearLayout {

    private static final int LENGTH = 6;

    private final TextView[] mCells = new TextView[LENGTH];
    private String mPassword = "";
    /**
     * Null until setPasswordType is called; while null, any character is accepted.
     */
    private PasswordType mType;
    private OnPasswordChangedListener mListener;

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < LENGTH; i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            cell.setTextSize(20);
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.WHITE);
            border.setStroke(2, Color.GRAY);
            cell.setBackground(border);
            // A width of 0 with weight 1 splits the row into six equal cells.
            addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mCells[i] = cell;
        }
    }

    public void setPasswordType(PasswordType type) {
        mType = type;
    }

    /**
     * Shows the password (at most six characters, digits only for NUMBER) and tells the listener.
     */
    public void setPassword(String password) {
        StringBuilder sb = new StringBuilder();
        for (char c : password.toCharArray()) {
            // Keeps the first six accepted characters; with NUMBER, non-digits are skipped without
            // taking a place. For example, "12a3456789" becomes "123456".
            if (sb.length() < LENGTH && (mType != PasswordType.NUMBER || Character.isDigit(c))) {
                sb.append(c);
            }
        }
        mPassword = sb.toString();
        for (int i = 0; i < LENGTH; i++) {
            // Cells past the password length are cleared, so a shorter password erases the old
            // dots.
            mCells[i].setText(i < mPassword.length() ? "●" : "");
        }
        if (mListener != null) {
            // Fires on every call, including clearPassword and repeats of the same value.
            mListener.onChanged(mPassword);
            // onMaxLength follows onChanged only when all six cells are filled.
            if (mPassword.length() == LENGTH) {
                mListener.onMaxLength(mPassword);
            }
        }
    }

    public String getPassWord() {
        return mPassword;
    }

    public void clearPassword() {
        setPassword("");
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        mListener = listener;
    }

    /**
     * onChanged gets the filtered password after each change; onMaxLength gets it when it reaches
     * six characters.
     */
    public interface OnPasswordChangedListener {
        void onChanged(String psw);

        void onMaxLength(String psw);
    }
}
