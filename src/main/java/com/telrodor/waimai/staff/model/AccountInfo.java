/*
 * Keeps the logged-in account in Hawk storage under one fixed key, reached through a shared
 * instance created on first use; save, load and clear all act on that single key.
 */
package com.telrodor.waimai.staff.model;

import com.orhanobut.hawk.Hawk;

/**
 * Hawk账号保持类
 * 利用Hawk      做相应的业务处理
 */
public class AccountInfo {

    //我的账号数据保存的key
    private static final String KEY_MINE = "account_msg";


    private static AccountInfo instance = null;

    //使用单例模式
    public static AccountInfo getInstance() {
        if (instance == null) {
            instance = new AccountInfo();
        }
        return instance;
    }

    //保存账号信息
    public void saveAccount(User userInfo) {
        Hawk.put(KEY_MINE, userInfo);
    }

    //加载账号信息
    public User loadAccount() {
        User userInfo = Hawk.get(KEY_MINE);
        return userInfo;
    }

    //清除账号信息
    public void clearAccount() {
        android.util.Log.e("++++clear++++", "+++++++");
        Hawk.delete(KEY_MINE);
    }

    //是否登录
    public boolean isLogin() {
        // True whenever anything is stored under the key, until clearAccount deletes it.
        return loadAccount() != null;
    }
}
