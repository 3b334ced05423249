/*
 * Per-platform order counts as Strings, used for both month_count and week_count in StatsInfos.
 */
package com.telrodor.waimai.staff.model;

public class MonthCount {
    public String wap_count;
    public String ios_count;
    public String android_count;
    public String weixin_count;
}
