package com.telrodor.waimai.staff.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settles a buy errand: shows the title, the errand fee and the guarantee amount, and takes the
 * settlement amount in an EditText. The confirm button runs the listener given to
 * setOnPositiveListener (the caller closes the dialog); the cancel button closes it.
 */
public class SettlementDialog extends Dialog {
    private final EditText mEditText;
    private final Button mPositive;

    public SettlementDialog(Context context, String title, String sendCost, String managerCost) {
        super(context);
        // The views take the dialog's themed context, so their text reads on its window.
        context = getContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        TextView titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(title);
        root.addView(titleView);

        TextView sendCostView = new TextView(context);
        sendCostView.setPadding(0, pad / 2, 0, 0);
        sendCostView.setText("跑腿费：￥" + sendCost);
        root.addView(sendCostView);

        TextView managerCostView = new TextView(context);
        managerCostView.setText("担保金额：￥" + managerCost);
        root.addView(managerCostView);

        mEditText = new EditText(context);
        mEditText.setHint("结算金额");
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        root.addView(mEditText);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button negative = new Button(context);
        negative.setText("取消");
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(negative, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        mPositive = new Button(context);
        mPositive.setText("确定");
        buttons.addView(mPositive, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    /** The field holding the settlement amount. */
    public EditText getEditText() {
        return mEditText;
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        mPositive.setOnClickListener(listener);
    }
}
