/*
 * Each incoming broadcast triggers a poll of staff/order/tixing for new and urged orders. The poll
 * sends a dateline, which is the current epoch seconds the first time and afterwards the dateline
 * from the last successful reply. A successful reply replaces that dateline and rebroadcasts each
 * non-zero count with a tag naming its kind, using the context saved by the latest onReceive.
 */
package com.telrodor.waimai.staff.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.RequestParams;

import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpOperation;
import com.telrodor.waimai.staff.untils.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JianghuBroadcastReceiver extends BroadcastReceiver implements HttpCycleContext, HttpOperation {

    Context context;
    /**
     * Once this is false, requests reuse dataline, which stays null until a successful reply sets
     * it.
     */
    boolean isFirst = true;
    String dataline;
    String new_order;
    String cui_order;

    public JianghuBroadcastReceiver() {
        Log.e("BroadcastReceiver", "JianghuBroadcastReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        String time = "";

        //首次请求使用当前时间，之后使用服务器返回的时间
        if (isFirst) {

            // Seconds, not milliseconds: for example, 12345678 ms gives "12345".
            time = System.currentTimeMillis() / 1000 + "";

            Log.e("time = ", "time = " + time);
            requestRemind("staff/order/tixing", time);

            isFirst = false;

        } else {

            requestRemind("staff/order/tixing", dataline);

        }

    }

    /**
     * 请求是否有新订单
     * @param api
     * @param time
     */

    private void requestRemind(String api, String time) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("dateline", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);

        // Posts the JSON as one form field named data, for example {"dateline":"12345"}.
        HttpUtil.post(api, params, JianghuBroadcastReceiver.this);
    }

    @Override
    public String getHttpTaskKey() {
        return null;
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {

        switch (url) {
            case "staff/order/tixing":
                Log.e("222222222222lwq", "3");
                //3.请求服务器成功
                if (apiResponse.message.equals("success")){

                    dataline = apiResponse.data.dateline;
                    new_order = apiResponse.data.new_order;
                    cui_order = apiResponse.data.cui_order;

                    Log.e("++++","cui_order=" + cui_order);
                    Log.e("++++","new_order=" + new_order);

                    // The counts are compared as text, so only the exact string "0" means there is
                    // nothing to report.
                    if (!new_order.equals("0")){
                        sendMessage(context, "new_order", new_order);
                        Log.e("222222222222lwq", "1");
                    }
                    if (!cui_order.equals("0")){
                        sendMessage(context, "cui_order", cui_order);
                    }

                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onFailureOperation(String url) {
        // A failure leaves dataline unchanged, so the next broadcast asks again from the same
        // point.
        Log.e("222222222222lwq", "2");
    }

    private void sendMessage(Context context, String Tag, String message) {
        // Receivers of this action tell the kinds apart by the tag extra, "new_order" or
        // "cui_order", and read the count from message.
        Intent msgIntent = new Intent("com.jianghu.staff.MESSAGE_RECEIVED_ACTION");
        msgIntent.putExtra("message", message);
        msgIntent.putExtra("tag", Tag);
        context.sendBroadcast(msgIntent);
    }
}
