/*
 * Gives fragments a per-instance HTTP task key and empty request callbacks. When the fragment is
 * destroyed, it clears the tasks registered under that key from the shared okhttpfinal handler.
 */
package com.telrodor.waimai.staff;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import cn.finalteam.okhttpfinal.HttpTaskHandler;

import com.telrodor.waimai.staff.untils.ApiResponse;
import com.telrodor.waimai.staff.untils.HttpOperation;
import com.telrodor.waimai.staff.untils.MyHttpCycleContext;

public class BaseFragment extends Fragment implements MyHttpCycleContext, HttpOperation
{

	/**
	 * The key is built from this object's hashCode, so each fragment instance files its requests
	 * under its own key; getHttpTaskKey exposes it and onDestroy uses it.
	 */
	protected final String HTTP_TASK_KEY = "HttpTaskKey_" + hashCode();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getHttpTaskKey() {
		return HTTP_TASK_KEY;
	}

	/**
	 * These callbacks do nothing here, so a subclass that needs a request's result or failure must
	 * override them.
	 */
	@Override
	public void onSuccesOperation(String operation, ApiResponse apiResponse) {
		
	}

	@Override
	public void onFailureOperation(String operation) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks left under this key are removed from the shared HttpTaskHandler once the fragment
		// is gone.
		HttpTaskHandler.getInstance().removeTask(HTTP_TASK_KEY);
	}
}
