/*
 * Serializable holder for the data part of a server reply, shared by many endpoints, so each reply
 * fills only the fields it sends and the rest stay null. Almost every value, including counts,
 * money amounts and coordinates, is kept as a String, so callers must parse numbers themselves and
 * allow for null or unparsable text. Nested objects carry the shop, the order and messaging login
 * values, and items holds a list of entries.
 */
package com.telrodor.waimai.staff.model;

import java.io.Serializable;
import java.util.List;

public class DataInfos implements Serializable {
    public String token;
    public String code;
    public String staff_id;
    public String shop_id;
    public String order_id;
    public String time;
    public String uid;
    public String o_lat;
    public String o_lng;
    public ShopInfos shop;
    public String addr;
    public String o_time;
    public String msg_new_count;
    public String contact;
    public String mobile;
    public String type;
    public String o_contact;
    public String voice;
    public String o_mobile;
    public String intro;
    public String staff_intro;
    public String staff_version;
    public String staff_download;
    public String intor;
    public String title;

    public String house;
    public String order_status;
    public String jiesuan_amount;
    public String danbao_amount;
    public String paotui_id;
    public String order_status_label;
    /**
     * lat and lng are text; parse them, for example with Double.parseDouble, before any distance
     * math.
     */
    public String lat;
    public String voice_time;
    public String lng;
    public String o_addr;
    public String o_house;
    public String order_jie_count;
    public String order_pei_count;
    public String order_end_count;
    public String today_money;
    public String money;

    public String total_money;
    public String today_count;
    public String week_count;
    public String month_count;
    public String total_count;
    public String dateline;
    public String week_money;
    public String face;

    public String account_type;
    public String month_money;
    public String new_order;
    public String cui_order;
    public String city_id;
    public String city_name;
    public String name;
    public String paotui_amount;
    public String photo;

    public String account_number;
    public RongImModel rongcloud;
    /**
     * Null when the reply has no items, so check before iterating.
     */
    public List<Data> items;
    public OrderInfos order;
    public List<String> bank_list;
    public String account_name;
    public String pid;
    public String pmid;
    public String audit;
    public String verify_status;
    public String verify_name;
    public String id_name;
    public String id_photo;
    public String id_number;
    /**
     * A single String, not a list, unlike items.
     */
    public String  orders;

}
