package com.telrodor.waimai.staff.untils;

import com.telrodor.waimai.staff.model.DataInfos;

/**
 * 接口返回：error 为 "0" 表示成功，message 为提示，data 为数据
 */
public class ApiResponse {
    public String error;
    public String message;
    public DataInfos data;
}
