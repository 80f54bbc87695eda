// Stand-in for ndialog's ChoiceDialog (library not served): a small list dialog of choices, optionally
// with a cancel button, shown at the bottom of the screen like an action sheet when fromBottom is true.
package com.necer.ndialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChoiceDialog {
    private final Context context;
    private final boolean fromBottom;
    private String[] items = new String[0];
    private boolean hasCancel;
    private OnItemClickListener listener;
    private Dialog dialog;

    public ChoiceDialog(Context context, boolean fromBottom) {
        this.context = context;
        this.fromBottom = fromBottom;
    }

    public ChoiceDialog setItems(String[] items) {
        this.items = items;
        return this;
    }

    public ChoiceDialog hasCancleButton(boolean hasCancel) {
        this.hasCancel = hasCancel;
        return this;
    }

    public ChoiceDialog setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public ChoiceDialog create() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            list.addView(item(items[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) listener.onItemClick((TextView) v, position);
                }
            }));
        }
        if (hasCancel) {
            list.addView(item("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }));
        }
        dialog.setContentView(list);
        if (fromBottom) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    private TextView item(String text, View.OnClickListener click) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(click);
        return view;
    }

    public void show() {
        dialog.show();
    }

    public interface OnItemClickListener {
        void onItemClick(TextView onClickView, int position);
    }
}
