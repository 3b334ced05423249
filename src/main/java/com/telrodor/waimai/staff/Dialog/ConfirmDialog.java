/*
 * Builds a yes/no dialog in code rather than from a layout file: a vertical root holds the caption
 * above a row of two equal-width buttons. Callers chain setCaption and the button setters, then
 * show the dialog. Each setter replaces that button's click handler, so the last listener given is
 * the one that runs.
 */
package com.telrodor.waimai.staff.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A yes/no dialog: a caption over a negative and a positive button. Each button runs its listener
 * (a null listener does nothing) and then closes the dialog. The setters chain.
 */
public class ConfirmDialog extends Dialog {
    private final TextView mCaption;
    private final Button mNegative;
    private final Button mPositive;

    public ConfirmDialog(Context context) {
        super(context);
        // The views take the dialog's themed context, so their text reads on its window.
        context = getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sixteen density-independent pixels converted to pixels. At density 2.0 this is 32 px,
        // and the root's bottom padding, pad / 2, is 16 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        mCaption = new TextView(context);
        mCaption.setGravity(Gravity.CENTER);
        mCaption.setPadding(0, pad / 2, 0, pad);
        root.addView(mCaption);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mNegative = addButton(context, buttons, "取消");
        mPositive = addButton(context, buttons, "确定");
        root.addView(buttons);
        setContentView(root);
        // These are wired before any setter is called, so the buttons keep their default labels
        // and still close the dialog if the caller never sets them.
        setButton(mNegative, null, null);
        setButton(mPositive, null, null);
    }

    private static Button addButton(Context context, LinearLayout parent, String text) {
        Button button = new Button(context);
        button.setText(text);
        // Both buttons have width 0 and weight 1, so they split the row's width equally.
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public ConfirmDialog setCaption(String caption) {
        mCaption.setText(caption);
        return this;
    }

    public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mNegative, text, listener);
        return this;
    }

    public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mPositive, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        // A null text keeps the current label, so only the listener changes.
        if (text != null) {
            button.setText(text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // This runs after the listener, so the listener still sees the dialog showing.
                dismiss();
            }
        });
    }
}
