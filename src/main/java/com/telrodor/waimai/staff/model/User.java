/*
 * All fields are static, so every User instance reads and writes the same single profile rather
 * than its own copy.
 */
package com.telrodor.waimai.staff.model;

public class User {

    //用户的基本信息
    public static String staff_id;
    public static String name;
    public static String mobile;
    public static String money;
    public static String total_money;
    public static String token;

    //配送员信息
    public static String face;
    public static String lat;
    public static String lng;

    public static String temppath;

    public static String lastlogin;
    public static String loginip;
}
