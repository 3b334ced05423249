/*
 * Parsed order-statistics reply: a numeric error, a message, and the counts in data.
 */
package com.telrodor.waimai.staff.model;

//订单统计的解析
public class StatsReq {
    public int error;
    public String message;
    public StatsInfos data;
}
