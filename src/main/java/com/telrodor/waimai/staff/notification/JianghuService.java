/*
 * Runs a repeating timer that sends ACTION every 30 seconds to a receiver the service registers
 * for itself. onCreate registers the receiver and posts the first run at once, and each run posts
 * the next. onDestroy removes the pending run and then unregisters the receiver. onBind returns
 * null, so the service cannot be bound.
 */
package com.telrodor.waimai.staff.notification;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * 订单提醒的后台服务：注册一个JianghuBroadcastReceiver，并定时发送它的广播，
 * 由它去服务器查询新订单和催单
 */
public class JianghuService extends Service {

    //提醒广播的action
    public static final String ACTION = "com.jianghu.staff.ORDER_REMIND";

    //查询间隔，单位毫秒
    private static final long INTERVAL = 30 * 1000;

    //只注册一个接收者，它在两次查询之间保存isFirst和dataline
    private JianghuBroadcastReceiver mReceiver;

    /**
     * Created while the service is constructed, so the runs execute on that thread's looper.
     */
    private Handler mHandler = new Handler();

    //发送提醒广播，然后等待下一次
    private Runnable mRemindTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(ACTION);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // Posting this same Runnable keeps exactly one pending run, which removeCallbacks can
            // cancel.
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //注册广播接收者
        mReceiver = new JianghuBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ACTION);
        registerReceiver(mReceiver, filter);
        //第一次立即发送
        mHandler.post(mRemindTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //停止定时，注销接收者
        mHandler.removeCallbacks(mRemindTask);
        unregisterReceiver(mReceiver);
    }
}
