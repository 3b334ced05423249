/*
 * Application entry point. On start it stores itself as the static instance, initializes Hawk, may
 * replace the API base URL from the staff.api.url system property, and restores the saved staff_id
 * into User. It also keeps a list of open Activities so that exit can finish them all.
 */
package com.telrodor.waimai.staff.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.orhanobut.hawk.Hawk;
import com.telrodor.waimai.staff.model.Api;
import com.telrodor.waimai.staff.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：初始化 Hawk、接口地址和登录信息，记录打开的 Activity 以便退出
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private List<Activity> activityList = new ArrayList<Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that HttpUtil.getToken can read the saved preferences from then on.
        instance = this;

        Hawk.init(this).build();

        // 指向本机服务的地址
        String url = System.getProperty("staff.api.url");
        // A blank property is ignored, so the URL set in Api stays as it is.
        if (url != null && url.trim().length() > 0) {
            Api.BASE_API_URL = url.trim();
        }

        // 上次登录保存的 staff_id（token 由 HttpUtil 每次从这里读）
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String staffId = sp.getString("staff_id", "");
        if (staffId != null && staffId.length() > 0) {
            User.staff_id = staffId;
        }
    }

    /** 记录打开的 Activity */
    public void addActivity(Activity activity) {
        // An Activity is recorded only once, however often it is added.
        if (activity != null && !activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /** 关闭记录的所有 Activity */
    public void exit() {
        for (Activity activity : activityList) {
            // Activities that are already finishing or destroyed are skipped, so none gets finish
            // a second time.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        // Clearing the list keeps it from holding on to finished Activities after exit.
        activityList.clear();
    }
}
