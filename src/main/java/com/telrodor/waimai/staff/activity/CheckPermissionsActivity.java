/*
 * Asks at startup for the runtime permissions the app uses: location, phone, storage and camera.
 * onCreate passes needPermissions to checkPermissions, which keeps only those not yet granted and
 * asks for all of them in one system request. When every permission is already granted, no prompt
 * is shown. Subclasses run this check each time they are created.
 */
package com.telrodor.waimai.staff.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telrodor.waimai.staff.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动时检查运行时权限（定位、电话、存储、相机），只申请还未授予的权限
 */
public class CheckPermissionsActivity extends BaseActivity {

    //应用用到的运行时权限
    protected String[] needPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Request code passed to requestPermissions; the system hands it back in the result callback
     * to identify this request.
     */
    private static final int PERMISSON_REQUESTCODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions(needPermissions);
    }

    /**
     * 申请未授予的权限
     * @param permissions
     */
    private void checkPermissions(String... permissions) {
        List<String> needRequestPermissonList = findDeniedPermissions(permissions);
        // Skipping an empty list avoids a request with no permissions.
        if (needRequestPermissonList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]),
                    PERMISSON_REQUESTCODE);
        }
    }

    /**
     * 获取权限集中未授予的权限
     * @param permissions
     * @return
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<String>();
        for (String perm : permissions) {
            // Any state other than PERMISSION_GRANTED is collected, and the list keeps the array's
            // order.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }
}
