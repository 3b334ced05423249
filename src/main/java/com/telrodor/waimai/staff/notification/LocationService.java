/*
 * Background service that takes a high-accuracy fix every 2000 ms, copies each valid one into
 * Global.latitude and Global.longitude, and uploads it to staff/location when needed. The first
 * fix, and the first fix after a failed or rejected upload, is sent at once. Later fixes are sent
 * only when they are more than 20 away from the last sent point. The isFirst flag links the HTTP
 * callbacks back to that decision.
 */
package com.telrodor.waimai.staff.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.finalteam.okhttpfinal.HttpCycleContext;
import cn.finalteam.okhttpfinal.HttpTaskHandler;
import cn.finalteam.okhttpfinal.RequestParams;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpOperation;
import com.telrodor.waimai.staff.untils.HttpUtil;
import com.telrodor.waimai.staff.untils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位的后台服务
 */
public class LocationService extends Service implements AMapLocationListener,HttpCycleContext,HttpOperation {


    /**
     * The last position uploaded; the distance for the next upload is measured from here.
     */
    private double prelongitude = 0;
    private double prelatitude = 0;
    private double currentlongitude = 0;
    private double currentlatitude = 0;

    //声明mlocationClient对象
    private AMapLocationClient mLocationClient;
    //声明mLocationOption对象
    public AMapLocationClientOption mLocationOption = null;


    //HTTP任务的标识，销毁时用于移除任务
    protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI，默认为强制刷新
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location client and drops the HTTP tasks registered under this service's
        // key.
        mLocationClient.onDestroy();
        HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
    }

    boolean isFirst = true;

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        //定位失败时没有坐标，不更新也不上传
        if (aMapLocation.getErrorCode() != 0) {
            return;
        }

        Global.latitude = aMapLocation.getLatitude();
        Global.longitude = aMapLocation.getLongitude();

        currentlatitude = aMapLocation.getLatitude();
        currentlongitude = aMapLocation.getLongitude();


        //用于第一次开定位时校准数据，上传失败后也由此重新上传
        if (isFirst) {
            // Moving the reference point here makes the check below compare this fix with itself.
            sendLaLotoServer("staff/location", currentlatitude + "", currentlongitude + "");
            prelatitude = currentlatitude;
            prelongitude = currentlongitude;
            isFirst = false;
        }

        //距离相差
        String distance = Utils.getShortDistance(currentlatitude, currentlongitude, prelatitude, prelongitude);

        //距离范围大于20时
        if (Double.parseDouble(distance) > 20) {
            sendLaLotoServer("staff/location", currentlatitude + "", currentlongitude + "");
            prelatitude = currentlatitude;
            prelongitude = currentlongitude;
        }
    }

   /**
    * The coordinates go as strings inside one JSON form field named data, for example
    * {"lat":"30.5","lng":"114.3"}; the result is handled by this service's onSuccesOperation or
    * onFailureOperation.
    */
   public void sendLaLotoServer(String api, String lat, String lnt) {
        RequestParams params = new RequestParams(this);
        JSONObject obj = new JSONObject();
        try {
            obj.put("lat", lat);
            obj.put("lng", lnt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        params.put("data", data);
        HttpUtil.post(api, params, this);
    }

    @Override
    public String getHttpTaskKey() {
        return HTTP_TASK_KEY;
    }

    @Override
    public void onSuccesOperation(String url, ApiResponse apiResponse) {

        switch (url) {
            case "staff/location":
                // A reply with any error code other than "0" counts as a failed upload and forces
                // the next valid fix to be sent.
                if (!apiResponse.error.equals("0")) {
                    isFirst = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailureOperation(String url) {
        // On a network or server failure, the next valid fix is uploaded at once, even if the
        // staff member has not moved 20.
        isFirst = true;
    }
}
