/*
 * Countdown for a code button: each tick disables the view and shows the remaining seconds, and
 * finishing restores the text captured at construction and enables the view again.
 */
package com.telrodor.waimai.staff.untils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码的倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复原文字
 */
public class TimeCount extends CountDownTimer {

    private TextView codeView;
    private String originalText;

    public TimeCount(long millisInFuture, long countDownInterval, TextView codeView, Context context) {
        super(millisInFuture, countDownInterval);
        this.codeView = codeView;
        this.originalText = codeView.getText().toString();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        codeView.setEnabled(false);
        // Adding 500 rounds to the nearest second: 59600 ms shows 60, 59400 ms shows 59.
        codeView.setText((millisUntilFinished + 500) / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        codeView.setText(originalText);
        codeView.setEnabled(true);
    }
}
