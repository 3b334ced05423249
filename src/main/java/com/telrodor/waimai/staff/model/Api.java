package com.telrodor.waimai.staff.model;

/**
 * 接口api
 */

public class Api {
    /** API地址 */
    public static final String API_URL = "http://www.staffapp.example/attachs/";
    /** 图片地址 */
    public static final String PIC_URL = "http://www.staffapp.example/attachs/";
    /** 请求地址 */
    public static final String URL = "http://www.staffapp.example/api.php";

    /**
     * 请求地址
     */
    public static String BASE_API_URL = Api.URL;
}
