/*
 * Static fields give one process-wide copy of the current staff profile, and any write replaces it
 * for every reader.
 */
package com.telrodor.waimai.staff.model;

public class StaffInfo {

    public static String staff_id;
    public static String name;
    public static String mobile;
    public static String money;
    public static String city_id;
    public static String account_name;
    public static String account_number;
    public static String city_name;
    public static String account_type;
    public static String face;
}
