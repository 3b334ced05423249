/*
 * Static helpers for input checks (mobile number, blank text, ID number), the great-circle
 * distance between two points, formatting of Unix seconds, image loading on HttpUtil's shared
 * client and a one-button alert. None of them keeps state beyond the compiled patterns and the ID
 * tables.
 */
package com.telrodor.waimai.staff.untils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 工具类
 */
public class Utils {

    /** 地球半径，千米 */
    private static final double EARTH_RADIUS = 6378.137;

    /**
     * Used with matches(), so the whole trimmed string must fit: a 1 followed by exactly ten
     * digits.
     */
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
    private static final Pattern ID_15 = Pattern.compile("^\\d{15}$");
    private static final Pattern ID_18 = Pattern.compile("^\\d{17}[0-9Xx]$");

    /**
     * One weight for each of the first 17 digits; ID_CHECKS is indexed by the weighted sum modulo
     * 11.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECKS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /** 11 位大陆手机号，以 1 开头 */
    public static boolean isMobileNumber(String mobile) {
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }

    /** null、空串、全空白都算空 */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** 身份证号：18 位校验末位，15 位的老号码只看位数 */
    public static boolean isIDCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        String id = idCard.trim();
        // A 15-digit number is accepted on its length alone, with no check digit.
        if (ID_15.matcher(id).matches()) {
            return true;
        }
        if (!ID_18.matcher(id).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // ID_18 has already made sure the first 17 characters are digits, so subtracting '0'
            // yields their values.
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // Example: a weighted sum of 200 gives 200 % 11 = 2, so the last character must be 'X'; a
        // lowercase 'x' is also accepted.
        return Character.toUpperCase(id.charAt(17)) == ID_CHECKS[sum % 11];
    }

    /** 两点间的距离（千米），最多两位小数的数字文本 */
    public static String getShortDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine form: h is the squared sine of half the central angle between the two points.
        double h = Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2);
        // min(1, ...) keeps rounding from pushing the asin argument above 1. Example: (0, 0) to
        // (0, 1) gives 2 × 6378.137 × 0.0087266 ≈ 111.32 km.
        double distance = 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
        // NaN or infinite coordinates give "0" instead of a text such as "NaN".
        if (Double.isNaN(distance) || Double.isInfinite(distance)) {
            return "0";
        }
        // HALF_UP to two places; stripTrailingZeros turns 1.50 into "1.5", and toPlainString
        // prints 100.00 as "100" rather than "1E+2".
        BigDecimal km = BigDecimal.valueOf(distance).setScale(2, RoundingMode.HALF_UP);
        // Any distance under 0.005 km rounds to zero and returns "0".
        if (km.signum() == 0) {
            return "0";
        }
        return km.stripTrailingZeros().toPlainString();
    }

    /** Unix 秒转成日期文本，转不了返回空串 */
    public static String convertDate(String seconds, String pattern) {
        if (isEmpty(seconds) || pattern == null) {
            return "";
        }
        try {
            long time = Long.parseLong(seconds.trim());
            // The seconds are multiplied by 1000 for Date's milliseconds and formatted in the
            // device's default time zone.
            return new SimpleDateFormat(pattern).format(new Date(time * 1000L));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** 后台下载图片，主线程显示；失败不处理 */
    public static void displayImage(String url, final ImageView imageView) {
        if (isEmpty(url) || imageView == null) {
            return;
        }
        // staff.attachs.url, when set, points the attachment addresses at this machine
        String attachs = System.getProperty("staff.attachs.url");
        if (attachs != null) {
            // The http scheme and host in front of /attachs/ are replaced by the property value;
            // quoteReplacement makes $ and \ in it literal.
            url = url.replaceFirst("^http://[^/]+/attachs/", Matcher.quoteReplacement(attachs));
        }
        Request request;
        try {
            // Request.Builder throws on an invalid URL; the image is then left unchanged.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            return;
        }
        HttpUtil.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        byte[] bytes = body.bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (Exception e) {
                    bitmap = null;
                } finally {
                    // The response is closed on every path, including a decode exception.
                    response.close();
                }
                // Non-2xx replies, empty bodies and bytes that do not decode as an image all end
                // here with nothing shown.
                if (bitmap == null) {
                    return;
                }
                final Bitmap result = bitmap;
                // OkHttp calls back on a worker thread, and views may only be changed on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(result);
                    }
                });
            }
        });
    }

    /** 提示对话框，只有一个确定按钮 */
    public static void tipDialog(Context context, String message) {
        if (context == null) {
            return;
        }
        // No dialog is opened over an Activity that is already finishing, since its window is on
        // the way out.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
}
