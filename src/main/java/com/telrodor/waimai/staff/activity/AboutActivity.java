/*
 * Shows the about screen: a title bar with a back button, the app name, and a version label
 * followed by the installed package's version name. Everything is set once in onCreate, and the
 * back button finishes the activity.
 */
package com.telrodor.waimai.staff.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;

/**
 * About screen: the app name and its version name.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private TextView mAppName;
    private TextView mVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.关于);
        mAppName = (TextView) findViewById(R.id.tv_app_name);
        mAppName.setText(R.string.app_name);
        mVersion = (TextView) findViewById(R.id.tv_version);
        // When no version is found, getVersionName returns an empty string and only the label
        // shows.
        mVersion.setText(getString(R.string.版本号) + getVersionName());
    }

    /**
     * 获取当前程序的版本名
     */
    private String getVersionName() {
        // Stays empty when the package lookup throws or versionName is null, so the caller never
        // concatenates null.
        String version = "";
        try {
            // Flags 0 asks for no extra package data; only versionName is read.
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName == null ? "" : packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }
}
