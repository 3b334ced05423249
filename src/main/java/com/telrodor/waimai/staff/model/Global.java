/*
 * Process-wide mutable settings held in public static fields, reset to these defaults each time
 * the process starts.
 */
package com.telrodor.waimai.staff.model;

/**
 * 全局变量
 */

public class Global {

    public static String token=null;

    public static String city_id="7";
    public static String CUSTOM="STAFF";
    public static String ANDROID="ANDROID";



    public static boolean isOrderRemind=false;    //控制订单提醒
    public static boolean isVibrate=false;    //控制是否震动



    public static boolean isWork = false; //用来监测是否在上班


    /**
     * LocationService writes this on each successful fix; it is 0.0 until the first fix.
     */
    public static double latitude = 0.0;                    //纬度
    public static double longitude = 0.0;                    //经度


}
