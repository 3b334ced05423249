/*
 * Serializable entry in an order's history, listed in OrderInfos.logs; every field is a String.
 */
package com.telrodor.waimai.staff.model;

import java.io.Serializable;

public class Log implements Serializable {
    public String log_id;
    public String order_id;
    public String from;
    public String type;
    public String log;
    public String dateline;

}
