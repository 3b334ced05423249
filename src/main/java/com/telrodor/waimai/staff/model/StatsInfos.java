/*
 * Month and week counts, each split by client platform through MonthCount.
 */
package com.telrodor.waimai.staff.model;

//订单统计的数据
public class StatsInfos {
    public MonthCount month_count;
    public MonthCount week_count;
}
