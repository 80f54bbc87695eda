/*
 * Reformats the EditText after each edit: it strips non-digits, keeps the first eleven digits,
 * inserts spaces after the third and seventh digits, and moves the caret to the end. The watcher
 * edits the same Editable it observes, so mFormatting turns the nested callback into a no-op.
 */
package com.veltefen.eft.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows a phone number as "138 0013 8000": at most eleven digits, grouped 3-4-4 with spaces.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private final EditText mEditText;
    private boolean mFormatting;

    public PhoneNumberTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > 11) {
            digits = digits.substring(0, 11);
        }
        StringBuilder sb = new StringBuilder(digits);
        // The later space goes in first, so index 3 still counts bare digits. For example,
        // 12345678 becomes 1234567 8 and then 123 4567 8; seven digits give just 123 4567.
        if (sb.length() > 7) {
            sb.insert(7, ' ');
        }
        if (sb.length() > 3) {
            sb.insert(3, ' ');
        }
        // The text is written back only when it changed, so an already formatted value keeps its
        // text and caret.
        if (!sb.toString().equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), sb);
            mEditText.setSelection(s.length());
            mFormatting = false;
        }
    }
}
