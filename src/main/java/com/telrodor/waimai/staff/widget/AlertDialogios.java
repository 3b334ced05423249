/*
 * Builds its dialog entirely in code. builder creates a vertical layout of title, message and a
 * row of two equal-width buttons, and keeps them in fields that the setters fill. builder must run
 * before any setter or show, because those use the fields it sets. Each setter returns this for
 * chaining; the message view is always present, even when setMsg is never called.
 */
package com.telrodor.waimai.staff.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message dialog built in steps: {@code new AlertDialogios(context).builder().setTitle(..)
 * .setMsg(..).setPositiveButton(..).setNegativeButton(..).show()}. The title and each button only
 * appear once set. A button runs its listener, then closes the dialog.
 */
public class AlertDialogios {
    private final Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;

    public AlertDialogios(Context context) {
        this.context = context;
    }

    /** Builds the dialog's views; call it before the setters. */
    public AlertDialogios builder() {
        // The views take the dialog's themed context, so their text reads on its window.
        dialog = new Dialog(context);
        // This local context shadows the field, so every view below is created with the dialog's
        // themed context.
        Context context = dialog.getContext();
        // 16 dp converted to pixels: at density 2 this gives 32 px, and the bottom padding gets
        // half of that.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        txt_title = new TextView(context);
        txt_title.setGravity(Gravity.CENTER);
        txt_title.setTextSize(18);
        txt_title.setTypeface(Typeface.DEFAULT_BOLD);
        // Left GONE so the title takes no space until setTitle makes it visible.
        txt_title.setVisibility(View.GONE);
        root.addView(txt_title);

        txt_msg = new TextView(context);
        txt_msg.setGravity(Gravity.CENTER);
        txt_msg.setPadding(0, pad / 2, 0, pad);
        root.addView(txt_msg);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The negative button is added first, so it sits to the left of the positive one.
        btn_neg = addButton(buttons);
        btn_pos = addButton(buttons);
        root.addView(buttons);

        // The window feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return this;
    }

    private Button addButton(LinearLayout parent) {
        Button button = new Button(dialog.getContext());
        button.setVisibility(View.GONE);
        // Width 0 with weight 1 splits the row evenly between the visible buttons; a GONE button
        // gives up its share, so a lone button fills the row.
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    public AlertDialogios setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogios setMsg(String msg) {
        txt_msg.setText(msg);
        return this;
    }

    public AlertDialogios setPositiveButton(String text, final View.OnClickListener listener) {
        return setButton(btn_pos, text, listener);
    }

    public AlertDialogios setNegativeButton(String text, final View.OnClickListener listener) {
        return setButton(btn_neg, text, listener);
    }

    private AlertDialogios setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The wrapper runs the caller's listener first and then closes the dialog; a null listener
        // just closes it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
