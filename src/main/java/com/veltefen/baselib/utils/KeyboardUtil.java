package com.veltefen.baselib.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.veltefen.baselib.widget.FigureKeyBoardView;

public class KeyboardUtil {

    /**
     * Puts the figure keyboard at the bottom of the activity's content, over the screen's own views.
     */
    public static void viewGroupAddKeyBoard(Activity activity, FigureKeyBoardView keyBoardView) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(keyBoardView, params);
        keyBoardView.setViewGroup(content);
        keyBoardView.setContentView(content.getChildAt(0));
    }

    /**
     * Keeps the system keyboard away from the edit view, which takes its input from the figure keyboard.
     */
    public static void hideSoftInputMethod(Window window, EditText editText) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editText.setShowSoftInputOnFocus(false);
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
