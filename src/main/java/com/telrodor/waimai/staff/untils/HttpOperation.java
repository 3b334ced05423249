/*
 * Callback pair keyed by the api path of the request.
 */
package com.telrodor.waimai.staff.untils;

/**
 * 请求回调，在主线程调用，operation 为请求的 api
 */
public interface HttpOperation {

    void onSuccesOperation(String operation, ApiResponse apiResponse);

    void onFailureOperation(String operation);
}
