/*
 * Serializable description of one order as the server sends it, with its products, status history
 * logs, shop, delivery address and coordinates, and money fields. All amounts and counts are
 * Strings, so callers parse them and must allow for null when a reply leaves a field out.
 */
package com.telrodor.waimai.staff.model;

import java.io.Serializable;
import java.util.List;

public class OrderInfos implements Serializable{

    public String first_youhui;
    public String package_price;                //返回的是从服务器获取的包装费
    public String money;
    public String hongbao_id;
    public String freight;
    public String total_money;
    public String total_count;
    public String dateline;
    public String hongbao;
    public String order_status;
    public String order_status_label;
    public String house;
    public String pei_type;
    /**
     * Null when the reply has no product lines; each Product carries its own price, quantity and
     * packing fee.
     */
    public List<Product> products;
    public List<Log> logs;
    public String lat;
    public String lng;
    public String pay_code;
    public String online_pay;
    public String uid;
    public String staff_id;
    /**
     * Four fields in one declaration; the three counts sit beside order_id.
     */
    public String order_id,order_jie_count,order_pei_count,order_end_count;
    public String orders;
    public String pay_time;
    public String title;
    public String contact;
    public String mobile;
    public String note;                    //订单备注
    public String shop_id;
    public String addr;
    public String amount;
    public String pay_status;
    public String audit;
    public String pmid;

    public String city_id;
    public String city_name;
    public String pid;
    public String account_type;
    public String account_name;
    public String account_number;
    public String order_youyi;  //订单优惠
    public String product_price;
    public String product_number;
    public String pei_amount;                //配送费

    public String pei_time;
    public ShopInfos shop;

    public String msg_new_count;


}
