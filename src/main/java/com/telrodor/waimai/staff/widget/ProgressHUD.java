package com.telrodor.waimai.staff.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

/**
 * One shared progress/message dialog. Showing a new one closes the one shown; dismiss() is safe
 * when none is shown.
 */
public class ProgressHUD {

    /** How long showErrorMessage keeps its text up. */
    private static final long ERROR_SHOW_MILLIS = 1500;

    private static Dialog sDialog;

    public static void showLoadingMessage(Context context, String message, boolean cancelable) {
        dismiss();
        if (isFinishing(context)) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        show(dialog);
    }

    /** Shows the text, then closes it after a short delay. */
    public static void showErrorMessage(Context context, String message) {
        dismiss();
        if (isFinishing(context)) {
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(dialog.getContext());
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(message);
        dialog.setContentView(text);
        show(dialog);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sDialog == dialog) {
                    dismiss();
                }
            }
        }, ERROR_SHOW_MILLIS);
    }

    public static void dismiss() {
        Dialog dialog = sDialog;
        sDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The window is already gone with its activity (or with its looper, under a test host).
                e.printStackTrace();
            }
        }
    }

    private static boolean isFinishing(Context context) {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    private static void show(Dialog dialog) {
        sDialog = dialog;
        dialog.show();
    }
}
