/*
 * Base class for the app's activities. It records the latest created instance in a static field
 * and gives itself as the context and the per-instance task key for HTTP requests. In onDestroy it
 * removes the tasks under that key. Subclasses post requests with themselves as the HttpOperation
 * and override onSuccesOperation and onFailureOperation, which do nothing by default.
 */
package com.telrodor.waimai.staff;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpOperation;
import com.telrodor.waimai.staff.untils.MyHttpCycleContext;

public class BaseActivity extends FragmentActivity implements 
MyHttpCycleContext, HttpOperation
{
	
	protected LocationManager lm;
	protected LocationListener locationListener;
	protected Location location;
	
	private String networkProvider = LocationManager.NETWORK_PROVIDER;
	private String  GpsProvider = LocationManager.GPS_PROVIDER;

	/**
	 * Built from hashCode, so each instance has its own key, and removing the key in onDestroy
	 * touches only this activity's tasks.
	 */
	protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();
	public static BaseActivity instance;
	public static  BaseActivity getInstance(){
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each subclass that calls super.onCreate overwrites this field, so getInstance returns
		// the activity created last.
		instance=this;
	}
	@Override
	public void onSuccesOperation(String operation, ApiResponse apiResponse) {
		
	}

	@Override
	public void onFailureOperation(String operation) {

	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public String getHttpTaskKey() {
		return HTTP_TASK_KEY;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
				
	}
}
