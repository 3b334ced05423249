/*
 * Colors one part of a text: construct it with the whole text, the part and a color resource id,
 * call fillColor, then read getResult. Until fillColor runs, getResult returns the plain text.
 */
package com.telrodor.waimai.staff.untils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 给整段文字中的一部分上色
 */
public class StringFormatUtil {

    private Context context;
    private String wholeStr;
    private String highlightStr;
    private int colorResId;
    private CharSequence result;

    public StringFormatUtil(Context context, String wholeStr, String highlightStr, int colorResId) {
        this.context = context;
        // A null whole text becomes empty, so lastIndexOf and the span builder never see null.
        this.wholeStr = wholeStr == null ? "" : wholeStr;
        this.highlightStr = highlightStr;
        this.colorResId = colorResId;
        this.result = this.wholeStr;
    }

    /** 找到要上色的部分（取最后一处，内容在标题后面）并上色 */
    public StringFormatUtil fillColor() {
        SpannableStringBuilder builder = new SpannableStringBuilder(wholeStr);
        if (highlightStr != null && highlightStr.length() > 0) {
            // The last match is used: in "ab ab" with part "ab", start is 3 and the span covers 3
            // to 5.
            int start = wholeStr.lastIndexOf(highlightStr);
            if (start >= 0) {
                // The color is resolved only when a match exists, so context must be non-null in
                // that case only.
                int color = ContextCompat.getColor(context, colorResId);
                builder.setSpan(new ForegroundColorSpan(color), start, start + highlightStr.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        result = builder;
        return this;
    }

    public CharSequence getResult() {
        return result;
    }
}
