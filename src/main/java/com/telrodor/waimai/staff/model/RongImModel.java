/*
 * Three String login values, nested in DataInfos as the rongcloud field.
 */
package com.telrodor.waimai.staff.model;

//融云登录信息
public class RongImModel {
    public String uuid;
    public String appkey;
    public String token;
}
