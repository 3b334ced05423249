/*
 * Shows the splash layout fading from half to full opacity over two seconds, then picks the next
 * screen from the login token stored in the UserInfo preferences. With a non-empty token it
 * initialises RongIM with the stored app key, registers a listener that turns incoming messages
 * into app broadcasts, connects with the stored rytoken and opens MainActivity. Without a token it
 * opens LoginActivity. The splash finishes itself in both branches.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.MainActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.untils.Utils;
import com.telrodor.waimai.staff.widget.MyApplication;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class SplashActivity extends BaseActivity {
    /**
     * Set to this activity in initView; nothing in this class clears it.
     */
    public static SplashActivity instance = null;
    private RelativeLayout mRootPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initView();
    }

    private void initView() {
        instance = this;
        mRootPhoto = findViewById(R.id.ll_root);

        //透明度
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(2000);
        // Keeps the root at full opacity after the fade ends, instead of returning to 0.5 while
        // the next screen starts.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once the 2000 ms fade completes, so the routing waits for the whole
                // animation.
                SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                String token = sharedPreferences.getString("token", "");
                // A missing token is read with an empty default and leads to login, so the IM
                // setup below runs only for a stored session.
                if (!Utils.isEmpty(token)) {
                    String Rytoken = sharedPreferences.getString("rytoken", "");
                    RongIM.init(SplashActivity.this, sharedPreferences.getString("appkey", ""));
                    // Logs only whether a rytoken exists: *** when it is non-empty, an empty
                    // string otherwise.
                    Log.e("fffffffffffff", "Rytoken=" + (Utils.isEmpty(Rytoken) ? "" : "***"));
                    RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
                    // The connection result comes back through the callback, so MainActivity opens
                    // without waiting for it.
                    connect(Rytoken);
                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(i);
                    // finish() removes the splash from the back stack, so Back does not return to
                    // it.
                    finish();
                } else {
                    Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mRootPhoto.startAnimation(alphaAnimation);
    }

    /**
     * 连接融云服务器并设置当前用户信息
     */
    public void connect(String token) {
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            // Initialised when connect builds the callback, so the preferences are fetched while
            // the activity is still alive. Both callbacks read uuid, name and face from it.
            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

            @Override
            public void onTokenIncorrect() {
                // Builds the current user from the stored uuid and name. The avatar URI is the
                // stored face value appended to a fixed attachments address.
                RongIM.getInstance().setCurrentUserInfo(new UserInfo(sharedPreferences.getString("uuid", ""),
                        sharedPreferences.getString("name", ""),
                        Uri.parse("http://www.shop-host.example/attachs/" + sharedPreferences.getString("face", ""))));

                RongIM.getInstance().setMessageAttachedUserInfo(true);
                Log.e("fffffffffffff", "id=" + "1");

            }

            @Override
            public void onSuccess(String userid) {
                RongIM.getInstance().setCurrentUserInfo(new UserInfo(sharedPreferences.getString("uuid", ""),
                        sharedPreferences.getString("name", ""),
                        Uri.parse("http://www.shop-host.example/attachs/" + sharedPreferences.getString("face", ""))));

                RongIM.getInstance().setMessageAttachedUserInfo(true);
                Log.e("fffffffffffff", "id=" + userid);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    /**
     * Being static, it holds no reference to the splash, which finishes right after registering
     * it. Every received message produces the same broadcast; the content and the left count are
     * ignored, and returning true reports the message as handled.
     */
    private static class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

        /**
         * 收到消息的处理。
         *
         * @param message 收到的消息实体。
         * @param left    剩余未拉取消息数目。
         */
        @Override
        public boolean onReceived(Message message, int left) {
            Intent msgIntent = new Intent("com.jianghu.staff.RongIM.ACTION");
            msgIntent.putExtra("message", "yes");
            MyApplication.getInstance().sendBroadcast(msgIntent);
            return true;
        }
    }
}
